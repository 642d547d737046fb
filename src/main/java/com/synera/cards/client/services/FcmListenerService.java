/*
 * Turns incoming Firebase Cloud Messaging pushes into notifications, local broadcasts and card
 * syncs. onMessageReceived reads the data map's command value and runs the matching branch. Many
 * branches pass the card id through shouldNotify, which checks the shop-debug card filter, the
 * card's stored notification settings and then hasAccountToken, and only then show a notification
 * through ContextUtils.showShopNotification. Several branches also send local actions such as
 * updatepoint or updatecredit whether or not a notification is shown. The store command runs an
 * OnlineCardTask whose result comes back through onLoaded, which applies the same shouldNotify
 * check.
 */
package com.synera.cards.client.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.InformationActivity;
import com.synera.cards.client.MycardsActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.TestCommentActivity;
import com.synera.cards.client.UpdateActivity;
import com.synera.cards.client.WebActivity;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.newhome.HelpdeskList;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.receiver.PaymentReceiver;

import java.util.Locale;
import java.util.Map;

import app.task.BaseTask;
import app.task.OnlineCardTask;
import app.ui.HelpDeskFragment;
import app.config.ApiConfig;
import app.util.ContextUtils;
import app.util.CardApi;

/**
 * Receives FCM messages. Data messages with a "command" key go to one handler per command, and
 * other messages show their notification payload. The task listener interfaces let this service be
 * passed to OnlineCardTask; only onLoaded does any work.
 */
public class FcmListenerService extends FirebaseMessagingService
        implements BaseTask.TaskListener, OnlineCardTask.OnlineDescriptionListener {
    /**
     * Log tag used only for the "Received" log line in onMessageReceived.
     */
    private String TAG = "mymy intent gcm";

    /**
     * Decides whether a card-related push may produce a notification. The id is first given the OL
     * prefix if it lacks it, so "123" and "OL123" are treated alike. In shop-debug mode it returns
     * false unless that id equals the currently selected card. It then reads the card's noti and
     * mnoti columns, and when those allow it, it still requires a stored account token via
     * hasAccountToken.
     */
    private boolean shouldNotify(String cardId) {
        if (!cardId.startsWith("OL")) {
            cardId = "OL" + cardId;
        }
        String current = ContextUtils.getCardId(FcmListenerService.this);
        Log.d("mymy current id", current + ";");
        if (ContextUtils.isShopDebug(getApplicationContext()) && (current == null || !current.contentEquals(cardId))) {
            return false;
        }
        // Starts at 1, so a card with no matching row falls through to the token check as if
        // notifications were on.
        int noti = 1;
        try {
            Cursor ret = getContentResolver().query(CardProvider.CARDS_URI, new String[] {
                    "noti", "mnoti"
            }, "card_id like ? ", new String[] {
                    cardId
            }, null);
            // Only the first matching row is read.
            if (ret != null && ret.moveToFirst()) {
                // mnoti (column 1) overrides noti (column 0): mnoti 0 defers to noti, where noti 1
                // gives 1 and any other noti gives 0; mnoti 2 forces 1; any other mnoti value
                // forces 0. Example: mnoti 0 with noti 0 gives 0, so no notification; mnoti 2 with
                // noti 0 gives 1.
                if (ret.getInt(1) == 0) {
                    noti = ret.getInt(0) == 1 ? 1 : 0;
                } else if (ret.getInt(1) == 2) {
                    noti = 1;
                } else {
                    noti = 0;
                }
            }
            if (ret != null) {
                ret.close();
            }
        } catch (Exception exc) {
            // notify by default when the card settings cannot be read
        }
        if (noti == 1) {
            // The prefixed id is passed on, so hasAccountToken's own shop-debug comparison sees
            // the same form.
            return hasAccountToken(cardId);
        } else {
            return false;
        }

    }

    /**
     * Returns true only when shop-debug mode does not exclude cardId and the first account of the
     * app's account type has a "token" user-data entry. Unlike shouldNotify it compares cardId
     * exactly as given, without adding the OL prefix. With no accounts of that type it returns
     * false.
     */
    private boolean hasAccountToken(String cardId) {
        boolean isSaveAccount = true;
        String current = ContextUtils.getCardId(FcmListenerService.this);
        Log.d("mymy current id", current + ";");
        if (ContextUtils.isShopDebug(getApplicationContext()) && (current == null || !current.contentEquals(cardId))) {
            isSaveAccount = false;
        } else {
            AccountManager mAccountManager = AccountManager.get(this);
            Account[] account = mAccountManager.getAccountsByType(getResources().getString(R.string.account_type));
            if (account.length > 0) {
                Account acc = account[0];
                if (acc == null || mAccountManager.getUserData(acc, "token") == null) {
                    isSaveAccount = false;
                }
            } else {
                isSaveAccount = false;
            }
        }
        return isSaveAccount;
    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        if (data != null) {
            // Logs every key/value pair of the data payload as " key => value;" segments.
            StringBuilder sb = new StringBuilder();
            for (String key : data.keySet()) {
                sb.append(" ").append(key).append(" => ")
                        .append(data.get(key)).append(";");
            }
            Log.d("mymy gcm receive", sb.append(" }").toString());
            String msg = data.get("msg");
            Log.i(TAG, "Received: " + msg);
        }
        // A data payload with a command key is handled only by the command branches below; the
        // notification payload is used only when no command is present.
        if (data != null && data.containsKey("command")) {
            String command = data.get("command");
            if (command != null) {
                Log.d("mymy gcm command", command);
                // Payment result push. The status value selects success ("OK") or failure; msg is
                // relayed as the progress_demiss message and code as the sms_success or sms_fail
                // message.
                if (command.contentEquals("subscribecard")) {
                    Intent paymentintent = new Intent(this, PaymentReceiver.class);
                    // PendingIntents with the same component and request code 0 are equal, so
                    // cancel below removes any pending PaymentReceiver alarm set with such an
                    // intent.
                    PendingIntent sender = PendingIntent.getBroadcast(this, 0, paymentintent, PendingIntent.FLAG_IMMUTABLE);

                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    alarmManager.cancel(sender);
                    String type = data.get("status");
                    String progressMessage = data.get("msg");
                    String orderId = data.get("id");
                    String success = data.get("code");
                    if (type.contentEquals("OK")) {
                        Log.d("mymy sms broadcast", "yoyo:" + orderId);
                        // On success the card is fetched under its OL-prefixed id, then the local
                        // card list and the online card pages are synced before the order is
                        // marked subscribed.
                        CardApi myapi = new CardApi(this, ApiConfig.CARD_API);
                        myapi.fetchCardDetail("OL" + orderId);
                        // Name, creation time, expiry and price of the purchased online card, used
                        // below for the notification text.
                        Cursor cur = getContentResolver().query(CardProvider.CARDS_ONLINE_URI, new String[] {
                                "name", "created", "expired", "price"
                        }, "_id LIKE ?", new String[] {
                                "OL" + orderId
                        }, null);
                        myapi.syncCards();
                        // Online cards are synced in pages of COUNT, and only if loadCategories
                        // returned at least one entry.
                        final int COUNT = 10;
                        int page = 0;
                        String ret[] = myapi.loadCategories();
                        if (ret != null && ret.length > 0) {
                            // keep loading while full pages come back
                            int fetched = COUNT;
                            // page grows by the count each call returns, so it acts as an offset:
                            // returns of 10 and then 4 request offsets 0 and 10, and the short
                            // page ends the loop. A first return below 10 stops it at once.
                            while (fetched >= COUNT) {
                                fetched = myapi.syncOnlineCards(page);
                                page += fetched;
                            }
                        }
                        myapi.markSubscribed(orderId);
                        ContextUtils.sendActionWithMessage(this, "progress_demiss", progressMessage);
                        ContextUtils.sendActionWithMessage(this, "sms_success", success);
                        // On a fresh cursor moveToNext moves to the first row; with no row no
                        // success notification is shown, though the two broadcasts above were
                        // already sent.
                        if (cur != null && cur.moveToNext()) {
                            Locale loc = getResources().getConfiguration().locale;
                            // nowInt and the expired column both go through formatDate, so the
                            // text shows a range from now to the card's expiry, followed by the
                            // price.
                            int nowInt = (int) (System.currentTimeMillis() / 1000);
                            String message = "แจ้งชำระเงินทาง SMS ค่าสมาชิก Member Wallet: " + cur.getString(0)
                                    + " (" + ContextUtils.formatDate(nowInt, loc) + " - " + ContextUtils.formatDate(cur.getInt(2), loc)
                                    + ") " + cur.getString(3) + " บาท ";
                            String openId = "OL" + orderId;
                            Intent intent = new Intent(FcmListenerService.this, InformationActivity.class);
                            Log.d("mymy noti cardId", openId);
                            Log.d("mymy noti msg", message);
                            intent.putExtra("cardid", openId);
                            // The raw order id, without OL, is the notification id, while
                            // InformationActivity receives the prefixed card id.
                            ContextUtils.showShopNotification(FcmListenerService.this, orderId, message, intent);
                        }
                        if (cur != null) {
                            cur.close();
                        }
                    } else {
                        // Any status other than "OK" counts as failure: the order's flag is turned
                        // off through setFlagOff and a failure notification opens the card list.
                        Log.d("mymy sms broadcast", "yoyo:" + orderId);
                        CardApi myapi = new CardApi(this, ApiConfig.BASE_URL);
                        myapi.setFlagOff(orderId);
                        String message = "payment: " + orderId + " Failed";
                        Intent intent = new Intent(FcmListenerService.this, MycardsActivity.class);
                        ContextUtils.showShopNotification(FcmListenerService.this, orderId, message, intent);
                        ContextUtils.sendActionWithMessage(FcmListenerService.this, "progress_demiss", progressMessage);
                        ContextUtils.sendActionWithMessage(FcmListenerService.this, "sms_fail", success);
                    }

                } else if (command.contentEquals("ignoresubscribe")) {

                    // Same as the failed-payment path above, except that no sms_fail action is
                    // sent.
                    String progressMessage = data.get("msg");
                    String orderId = data.get("id");
                    Log.d("mymy sms broadcast", "yoyo:" + orderId);
                    CardApi myapi = new CardApi(this, ApiConfig.BASE_URL);
                    myapi.setFlagOff(orderId);
                    String message = "payment: " + orderId + " Failed";
                    Intent intent = new Intent(FcmListenerService.this, MycardsActivity.class);
                    ContextUtils.showShopNotification(FcmListenerService.this, orderId, message, intent);
                    ContextUtils.sendActionWithMessage(FcmListenerService.this, "progress_demiss", progressMessage);
                } else if (command.contentEquals("alert")) {
                    // alert and level build the same notification: InformationActivity for the
                    // card with flag set to true.
                    String msg = data.get("msg");
                    String id = data.get("id");
                    if (shouldNotify(id)) {
                        String openId = id;
                        Intent intent = new Intent(FcmListenerService.this, InformationActivity.class);
                        intent.putExtra("cardid", openId);
                        intent.putExtra("flag", true);
                        ContextUtils.showShopNotification(FcmListenerService.this, id, msg, intent);
                    }
                } else if (command.contentEquals("helpdesk")) {
                    // Helpdesk messages are fetched and updatehelpdesk is broadcast even when
                    // shouldNotify suppresses the notification.
                    String msg = data.get("msg");
                    String id = data.get("id");
                    String openId = id;
                    CardApi myapi = new CardApi(this, ApiConfig.BASE_URL);
                    myapi.getHelpdeskMessage(0, openId);
                    ContextUtils.sendActionWithMessage(FcmListenerService.this, "updatehelpdesk", msg);
                    if (shouldNotify(id)) {
                        Intent intent = new Intent(FcmListenerService.this, HelpdeskList.class);
                        intent.putExtra("card_id", openId);
                        ContextUtils.showShopNotification(FcmListenerService.this, id, msg, intent);
                    }
                    // Runs in every case, after the fetch and the broadcast.
                    HelpDeskFragment.clearInstance();
                } else if (command.contentEquals("magic")) {
                    // Fixed text with an empty notification id; no card or account check is made.
                    String msg = "Alert dev.alert@mail.example here!";
                    Intent intent = new Intent(FcmListenerService.this, MycardsActivity.class);
                    ContextUtils.showShopNotification(FcmListenerService.this, "", msg, intent);
                } else if (command.contentEquals("feed")) {
                    // Posts are synced before the check. Unlike the point and credit branches,
                    // updatecoupon is sent only together with the notification. Each WebActivity
                    // branch passes its own extra.view number.
                    CardApi myapi = new CardApi(this, ApiConfig.BASE_URL);
                    myapi.syncPosts(0, 0);
                    String msg = data.get("msg");
                    String id = data.get("id");
                    Intent intent = new Intent(FcmListenerService.this, WebActivity.class);
                    intent.putExtra("extra.id", id);
                    intent.putExtra("extra.view", 7);
                    if (shouldNotify(id)) {
                        ContextUtils.showShopNotification(FcmListenerService.this, id, msg, intent);
                        ContextUtils.sendAction(FcmListenerService.this, "updatecoupon");
                    }
                } else if (command.contentEquals("credits")) {
                    String msg = data.get("msg");
                    String id = data.get("id");
                    String objId = data.get("obj_id");
                    if (shouldNotify(id)) {
                        Intent intent = new Intent(FcmListenerService.this, WebActivity.class);
                        intent.putExtra("extra.id", id);
                        intent.putExtra("extra.view", 6);
                        intent.putExtra("extra.detail_id", objId);
                        ContextUtils.showShopNotification(FcmListenerService.this, id, msg, intent);
                    }
                    // Sent whether or not a notification was shown.
                    ContextUtils.sendAction(FcmListenerService.this, "updatecredit");
                } else if (command.contentEquals("level")) {
                    String msg = data.get("msg");
                    String id = data.get("id");
                    if (shouldNotify(id)) {
                        String openId = id;
                        Intent intent = new Intent(FcmListenerService.this, InformationActivity.class);
                        intent.putExtra("cardid", openId);
                        intent.putExtra("flag", true);
                        ContextUtils.showShopNotification(FcmListenerService.this, id, msg, intent);
                    }
                } else if (command.contentEquals("got_point") || command.contentEquals("point")) {
                    String msg = data.get("msg");
                    String id = data.get("id");
                    if (shouldNotify(id)) {
                        Intent intent = new Intent(FcmListenerService.this, WebActivity.class);
                        intent.putExtra("extra.id", id);
                        intent.putExtra("extra.view", 4);
                        ContextUtils.showShopNotification(FcmListenerService.this, id, msg, intent);
                    }
                    ContextUtils.sendAction(FcmListenerService.this, "updatepoint");
                } else if (command.contentEquals("use_point_confirm")) {
                    // Asks for confirmation of a point use: a confirm_point broadcast carrying
                    // point and remark is sent with the account-authority category. When an
                    // account token exists, WebActivity is opened directly instead of showing a
                    // notification. The id value has every "OL" removed, so "OL42" becomes "42",
                    // and that stripped id is what hasAccountToken compares.
                    String uuid = CardApi.getDeviceUuid(this);
                    Log.d("mymy uuid myuuid", uuid);
                    String tid = data.get("tid");
                    String msg = data.get("id");
                    String point = data.get("point");
                    String remark = data.get("remark");
                    String id = msg.replace("OL", "");
                    Intent intent = new Intent(FcmListenerService.this, WebActivity.class);
                    intent.putExtra("extra.id", id);
                    Intent confirmIntent = new Intent();
                    confirmIntent.setAction("confirm_point");
                    confirmIntent.putExtra("point", point);
                    confirmIntent.putExtra("remark", remark);
                    confirmIntent.addCategory(getString(R.string.account_authority));
                    Log.d("mymy send action", "confirm_point;" + getString(R.string.account_authority));
                    sendBroadcast(confirmIntent);
                    if (hasAccountToken(id)) {
                        // Started from a service, so it needs a task of its own.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.startActivity(intent);
                    }
                } else if (command.contentEquals("used_point")) {
                    // Here msg holds the card id and id holds the message text;
                    // showShopNotification receives them in card-id, text order as in the other
                    // branches.
                    String msg = data.get("id");
                    if (shouldNotify(msg)) {
                        String id = data.get("msg");
                        Intent intent = new Intent(FcmListenerService.this, WebActivity.class);
                        intent.putExtra("extra.id", msg);
                        intent.putExtra("extra.view", 4);
                        ContextUtils.showShopNotification(FcmListenerService.this, msg, id, intent);
                    }
                    // Sent whether or not a notification was shown.
                    ContextUtils.sendAction(FcmListenerService.this, "updatepoint");
                } else if (command.contentEquals("booking")) {
                    // shouldNotify gets the id as sent, while the intent and notification get it
                    // without OL; because shouldNotify re-adds a missing prefix, both forms pass
                    // the same check.
                    String cardId = data.get("id");
                    String detailid = data.get("obj_id");
                    if (shouldNotify(cardId)) {
                        String id = cardId.replace("OL", "");
                        Intent intent = new Intent(FcmListenerService.this, WebActivity.class);
                        intent.putExtra("extra.view", 1);
                        intent.putExtra("extra.detail_id", detailid);
                        intent.putExtra("extra.id", id);
                        ContextUtils.showShopNotification(FcmListenerService.this, id, data.get("msg"), intent);
                    }

                } else if (command.contentEquals("use_point_cancel")) {
                    // Only relays the transaction id as dismiss_point; nothing is shown.
                    String tid = data.get("tid");
                    ContextUtils.sendActionWithMessage(FcmListenerService.this, "dismiss_point", tid);
                } else if (command.contentEquals("subscribe_by_merchant")) {
                    // Marks the card subscribed, then resyncs cards; nothing is shown.
                    CardApi myapi = new CardApi(this, ApiConfig.CARD_API);
                    myapi.markSubscribed(data.get("id"));
                    myapi.syncCards();
                } else if (command.contentEquals("shop_order")) {
                    // The OL prefix is stripped first, so "OL7" becomes "7", and shouldNotify adds
                    // it back for its lookup. shop_order and coupon differ only in extra.view, 3
                    // versus 2.
                    String cardId = data.get("id");
                    String detailid = data.get("obj_id");
                    String card_id = cardId.replace("OL", "");
                    Intent intent = new Intent(FcmListenerService.this, WebActivity.class);
                    intent.putExtra("extra.view", 3);
                    intent.putExtra("extra.detail_id", detailid);
                    intent.putExtra("extra.id", card_id);
                    String msg = data.get("msg");
                    if (shouldNotify(card_id)) {
                        ContextUtils.showShopNotification(FcmListenerService.this, card_id, msg, intent);
                    }
                } else if (command.contentEquals("use_coupon")) {
                    // nothing to show for a used coupon
                } else if (command.contentEquals("store")) {
                    String detailid = data.get("obj_id");
                    String msg = data.get("msg");
                    // This service is passed as the listener, so any notification comes later from
                    // onLoaded; execute(0) starts the task.
                    new OnlineCardTask(FcmListenerService.this, detailid, msg)
                            .execute(0);
                } else if (command.contentEquals("post")) {
                    String id = data.get("id");
                    String msg = data.get("msg");
                    String pid = data.get("pid");
                    if (shouldNotify(id)) {
                        // Opens the comment screen for post pid of the card.
                        Intent intent = new Intent(FcmListenerService.this, TestCommentActivity.class);
                        intent.putExtra("pid", pid);
                        intent.putExtra("cardname", "");
                        intent.putExtra("showkeyarg", true);
                        intent.putExtra("cardid", id);
                        ContextUtils.showShopNotification(FcmListenerService.this, id, msg, intent);
                    }
                } else if (command.contentEquals("coupon")) {
                    String cardId = data.get("id");
                    String detailid = data.get("obj_id");
                    String card_id = cardId.replace("OL", "");
                    Intent intent = new Intent(FcmListenerService.this, WebActivity.class);
                    intent.putExtra("extra.view", 2);
                    intent.putExtra("extra.detail_id", detailid);
                    intent.putExtra("extra.id", card_id);
                    String msg = data.get("msg");
                    if (shouldNotify(card_id)) {
                        ContextUtils.showShopNotification(FcmListenerService.this, card_id, msg, intent);
                    }
                } else if (command.contentEquals("news")) {
                    String newsArray = "";
                    // News pushes skip every card and account check and open UpdateActivity.
                    Intent none = new Intent(this, UpdateActivity.class);
                    ContextUtils.showNotification(FcmListenerService.this, null, data.get("msg"), newsArray, none, null);
                } else if (command.contentEquals("link")) {
                    String msg = data.get("msg");
                    String title = data.get("title");
                    String link = data.get("link");
                    // Opens the link value in whatever app handles ACTION_VIEW for that URI.
                    Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                    linkIntent.setData(Uri.parse(link));
                    ContextUtils.showNotification(FcmListenerService.this, null, msg, title, linkIntent, null);

                }
            }
        } else {
            // Without a command, only a notification payload is shown; a data-only message without
            // a command ends after the log.
            if (remoteMessage.getNotification() != null) {
                RemoteMessage.Notification notification = remoteMessage.getNotification();
                String title = notification.getTitle();
                String body = notification.getBody();
                Uri uri = notification.getLink();
                // The link is picked in this order: the notification's own link, then the data
                // link value, then the data url value; with none, the notification is shown with a
                // null intent.
                if (uri != null) {
                    Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                    linkIntent.setData(uri);
                    ContextUtils.showNotification(FcmListenerService.this, null, body, title, linkIntent, null);
                } else if (data.containsKey("link")) {
                    Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                    linkIntent.setData(Uri.parse(data.get("link")));
                    ContextUtils.showNotification(FcmListenerService.this, null, body, title, linkIntent, null);
                } else if (data.containsKey("url")) {
                    Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                    linkIntent.setData(Uri.parse(data.get("url")));
                    ContextUtils.showNotification(FcmListenerService.this, null, body, title, linkIntent, null);
                } else {
                    ContextUtils.showNotification(FcmListenerService.this, null, body, title, null, null);
                }
            }
        }
    }

    @Override
    public final void onLoadFailed(String msg, String title, ResultResponse resp) {
    }

    @Override
    public final void createProgress() {
    }

    @Override
    public final void dismisProgress() {
    }

    @Override
    public final void onPreExecute() {
    }

    @Override
    public final void onProgressUpdate(Bundle progressBundle) {
    }

    @Override
    public final void onPostExecute(Object result) {
        Bundle bundle = (Bundle)result;
    }

    @Override
    public final void onCancelled() {
    }

    @Override
    public final void onAttatchAgain() {
    }

    @Override
    public final void onAllFinished() {
    }

    /**
     * Called back after the store command's OnlineCardTask finishes. Its card is null (the store
     * command passes none), so onlineStatus is read only when a card is given. When flag is true
     * the card home opens on tab 9; otherwise the information screen opens.
     */
    @Override
    public final void onLoaded(String cardId, boolean flag, boolean updateFlag, String msg, OnlineCard card) {
        if (shouldNotify(cardId)) {
            if (flag) {
                Intent intent = new Intent(FcmListenerService.this, CardHomeActivity.class);
                intent.putExtra("card_id", cardId);
                intent.putExtra("tab_id", 9);
                if (card != null) intent.putExtra("onlinestatus", card.onlineStatus);
                ContextUtils.showShopNotification(FcmListenerService.this, cardId, msg, intent);
            } else {
                Intent intent = new Intent(FcmListenerService.this, InformationActivity.class);
                intent.putExtra("cardid", cardId);
                // The task's updateFlag becomes the flag extra, where alert and level always pass
                // true.
                intent.putExtra("flag", updateFlag);
                if (card != null) {
                    intent.putExtra("onlinestatus", card.onlineStatus);
                }
                ContextUtils.showShopNotification(FcmListenerService.this, cardId, msg, intent);
            }
        }
    }

}
