/*
 * Drives the purchase or subscription of one OnlineCard from an activity, using dialogs and
 * broadcasts. A subscription goes from showSubscribeConfirm to onClick to a SubscribeTask that
 * gets this object as its SubscribeListener. An SMS purchase goes from confirmSMS to onClick,
 * which registers for the send and delivery results and, with permission, calls sendPurchaseSms.
 * onReceive turns the results into confirmPurchase or rejectPurchase. Those flag the card on the
 * server and tell the PaymentListener.
 */
package com.synera.cards.client.utils;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.synera.cards.client.ConsentActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.models.ConsentViewmodel;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.providers.CardProvider;

import app.task.SubscribeTask;

import app.util.ContextUtils;
import app.util.CardApi;
import app.config.ApiConfig;

public class PaymentProcess extends BroadcastReceiver implements DialogInterface.OnClickListener, SubscribeTask.SubscribeListener, View.OnClickListener {
    /**
     * Set by sendPurchaseSms and cleared by dismisProgress and stopWatchingSms.
     */
    boolean waiting = true;
    AppCompatActivity activity;
    private View dialogView;
    private EditText passwordInput;
    private ConsentViewmodel consentModel;
    /**
     * Tells the shared dialog onClick which dialog it serves: 1 for the subscribe confirmation, 2
     * for the SMS price confirmation. It is set just before each dialog is shown.
     */
    private int dialogAction;
    private ProgressDialog progressDialog;
    /**
     * Set by confirmSMS and appended to the SMS body in sendPurchaseSms.
     */
    private String confirmCode;
    private OnlineCard card;

    /**
     * Action strings read once from resources; onReceive compares against them to tell send,
     * delivery and incoming-SMS broadcasts apart.
     */
    private final String sendAction;
    private final String deliverAction;
    private final String receiveAction;
    private PaymentListener listener;

    public PaymentProcess(AppCompatActivity activity, OnlineCard card, PaymentListener callback) {
        this.activity = activity;
        consentModel = new ConsentViewmodel();
        this.card = card;
        // passwordInput, taken from this layout, is what onClick reads as the password for a paid
        // subscription.
        dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_pass, null);
        passwordInput = (EditText) dialogView.findViewById(R.id.input_forget);
        sendAction = this.activity.getString(R.string.action_sms_send);
        deliverAction = activity.getString(R.string.action_sms_deliver);
        receiveAction = activity.getString(R.string.action_sms_receive);
        listener = callback;
        TextView forgetPass = (TextView) dialogView.findViewById(R.id.text_forget);
        forgetPass.setText(Html.fromHtml(activity.getResources().getString(R.string.forgetpass_link)));
        forgetPass.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Both helpers create a CardApi for the card API and set the card's server flag, off here and
     * on in confirmPurchase. They then report failure or success to the listener.
     */
    private void rejectPurchase(String index) {
        CardApi api = new CardApi(activity, ApiConfig.CARD_API);
        api.setFlagOff(index);
        listener.onPurchaseFailed(index);
    }

    private void confirmPurchase(String index) {
        CardApi api = new CardApi(activity, ApiConfig.CARD_API);
        api.setFlagOn(index);
        listener.onPurchaseSucceeded(index);
    }

    @Override
    public void confirmSMS(String index, String label, String price, String code) {
        confirmCode = code;
        // dialogAction 2 routes both buttons to the SMS branch of onClick. setCancelable(false)
        // means the dialog cannot be left without pressing a button.
        dialogAction = 2;
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.MSG_SMS_CONFIRM_TITLE))
                .setMessage(activity.getString(R.string.MSG_SMS_CONFIRM_MSG, price))
                .setPositiveButton(activity.getString(R.string.ok), this)
                .setCancelable(false)
                .setNegativeButton(activity.getString(R.string.cancel), this)
                .show();
    }

    @Override
    public void createProgress() {
        // Stored so dismisProgress can close it later.
        progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.onlinecard_progress));
    }

    /**
     * Registers for sms_success and sms_fail through watingSMS before sending, then sends one
     * text. After that it schedules SmsWaitTimeout 30 seconds out, sets the card status on the
     * server and tells the listener the SMS went out.
     */
    public void sendPurchaseSms() {
        createProgress();
        String sendAction = activity.getString(R.string.action_sms_send);
        Intent serviceAction = new Intent(sendAction);
        serviceAction.putExtra("cardprice", card.price);
        serviceAction.putExtra("confirmcode", confirmCode);
        // Send and delivery results come back as broadcasts with these actions, which onReceive
        // matches against sendAction and deliverAction.
        PendingIntent sendIntent = PendingIntent.getBroadcast(activity, 0, serviceAction,
                PendingIntent.FLAG_IMMUTABLE);

        String deliverAction = activity.getString(R.string.action_sms_deliver);
        Intent deliverIntent2 = new Intent(deliverAction);
        serviceAction.putExtra("cardprice", card.price);
        serviceAction.putExtra("code", confirmCode);
        PendingIntent receiveIntent = PendingIntent.getBroadcast(activity, 0, deliverIntent2,
                PendingIntent.FLAG_IMMUTABLE);

        // The destination is a fixed prefix followed by the code CardApi.codeNames gives for the
        // card price. The body is a fixed prefix followed by confirmCode.
        String codePrice = CardApi.codeNames.get(card.price);
        watingSMS(card.id, card.name, confirmCode);
        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage("4210" + codePrice, null, "7011" + confirmCode, sendIntent, receiveIntent);
        waiting = true;
        // The no-argument Handler binds to the calling thread's Looper, so this method must run on
        // a thread that has one, such as the main thread.
        new Handler().postDelayed(new SmsWaitTimeout(this), 30000);
        CardApi api = new CardApi(activity, ApiConfig.CARD_API);
        api.setCardStatus(card.id);
        listener.onSmsSent(card.id);
    }


    @Override
    public void dismisProgress() {
        waiting = false;
        Dialog dialog = progressDialog;

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void showSubscribeConfirm() {
        String msg;

        Log.d("mymy payment ", String.valueOf(card.isSubscribed));
        if (card.isSubscribed) {
            // Times are in seconds: expire_date is compared with the current time in milliseconds
            // divided by 1000.
            Long now = System.currentTimeMillis() / 1000;
            Cursor mCur = activity.getContentResolver().query(CardProvider.CARDS_URI, new String[]{
                            "expire_date"},
                    "card_id LIKE ?", new String[]{card.id}, "card_id asc limit 1");

            Long expired;
            if (mCur.moveToNext()) {
                expired = mCur.getLong(0);
            } else {
                expired = 0l;
            }
            mCur.close();
            boolean showConfirm;
            // For a subscribed card the dialog appears only when an expiry exists and has passed
            // or is under 30 days (2,592,000 seconds) away. An expiry of now plus 10 days shows
            // it; now plus 40 days returns early. A missing row yields 0 and also returns early.
            showConfirm = (expired != 0 && (expired < now || (expired - (System.currentTimeMillis() / 1000)) < (86400 * 30)));
            if (!showConfirm) {
                return;
            }
        }

        String title = activity.getResources().getString(R.string.MSG_SUBSCRIBE_CONFIRM_WITH_PRICE, card.name);
        msg = ContextUtils.getStringRes(activity, R.string.MSG_SUBSCRIBE_CONFIRM_MSG);

        // Only Yes reaches this object's onClick; No has no listener and just closes the dialog.
        dialogAction = 1;
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(msg)
                .setPositiveButton(ContextUtils.getStringRes(activity, R.string.yes), this)
                .setNegativeButton(ContextUtils.getStringRes(activity, R.string.no), null)
                .show();

    }

    public void stopWatchingSms() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this must follow a matching registerReceiver.
        activity.unregisterReceiver(this);
        waiting = false;
    }

    @Override
    public void loadSubscribeSuccess(String cardIndex, String message) {
        // Notifies observers of the online cards URI, asks the first account of the app's account
        // type for an expedited manual sync, broadcasts the update-online action and only then
        // confirms the purchase.
        activity.getContentResolver().notifyChange(CardProvider.CARDS_ONLINE_URI, null);

        // ask the sync adapter to sync right away
        AccountManager manager = AccountManager.get(activity);
        Account[] accounts = manager.getAccountsByType(activity.getResources().getString(R.string.account_type));
        // With no account of that type no sync is requested, but the broadcast and the
        // confirmation still happen.
        if (accounts.length > 0) {
            Bundle bundle = new Bundle();
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

            String authority = activity.getResources().getString(R.string.account_authority);
            ContentResolver.requestSync(accounts[0], authority, bundle);
        }

        Intent localIntent = new Intent();
        localIntent.setAction(activity.getString(R.string.action_update_online));
        localIntent.addCategory(activity.getString(R.string.account_authority));
        activity.sendBroadcast(localIntent);
        confirmPurchase(cardIndex);
    }

    @Override
    public void onClick(View v) {
        PaymentListener lis = listener;

        if (lis != null) {
            lis.onDialogConfirmed();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Branches are tested in order: send result, delivery result, incoming SMS, and then the
        // sms_success and sms_fail actions registered by watingSMS.
        if (action.contentEquals(sendAction)) {
            // RESULT_OK does nothing here. Each listed error shows its alert, unregisters, rejects
            // the purchase and closes the progress dialog. Any other result code is ignored.
            switch (getResultCode()) {
                case Activity.RESULT_OK: {
                    break;

                }
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE: {
                    // RESULT_ERROR_GENERIC_FAILURE
                    String msg = activity.getString(R.string.alert_sms_generic_failure);
                    ContextUtils.showAlert(activity, msg);
                    activity.unregisterReceiver(this);
                    rejectPurchase(card.id);
                    dismisProgress();
                    break;
                }
                case SmsManager.RESULT_ERROR_RADIO_OFF: {
                    // RESULT_ERROR_RADIO_OFF
                    String msg = activity.getString(R.string.alert_sms_radio_off);
                    ContextUtils.showAlert(activity, msg);
                    activity.unregisterReceiver(this);
                    rejectPurchase(card.id);
                    dismisProgress();
                    break;
                }
                case SmsManager.RESULT_ERROR_NO_SERVICE: {
                    // RESULT_ERROR_NO_SERVICE
                    String msg = activity.getString(R.string.alert_sms_no_service);
                    ContextUtils.showAlert(activity, msg);
                    activity.unregisterReceiver(this);
                    rejectPurchase(card.id);
                    dismisProgress();
                    break;
                }
                case SmsManager.RESULT_ERROR_NULL_PDU: {
                    // RESULT_ERROR_NULL_PDU
                    String msg = activity.getString(R.string.alert_sms_null_pdu);
                    ContextUtils.showAlert(activity, msg);
                    activity.unregisterReceiver(this);
                    rejectPurchase(card.id);
                    dismisProgress();
                    break;
                }
            }
        } else if (action.contentEquals(deliverAction)) {
            switch (getResultCode()) {
                // A confirmed delivery sets the card status on the server again, as
                // sendPurchaseSms already did.
                case Activity.RESULT_OK: {
                    CardApi api = new CardApi(activity, ApiConfig.CARD_API);
                    api.setCardStatus(card.id);
                    break;
                }
                case Activity.RESULT_CANCELED: {
                    String msg = activity.getString(R.string.alert_sms_not_deliver);
                    ContextUtils.showAlert(activity, msg);
                    activity.unregisterReceiver(this);
                    rejectPurchase(card.id);
                    dismisProgress();
                    break;
                }
            }
        } else if (action.contentEquals(receiveAction)) {
            Bundle bundle = intent.getExtras();
            // Only the first PDU is parsed, so a message in several parts is judged by its first
            // part.
            Object[] pdus = (Object[]) bundle.get("pdus");
            SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdus[0]);
            Log.d("mymy smsmsg", sms.getMessageBody() + ";" + sms.getDisplayOriginatingAddress());
            // Only a sender address containing one of two fixed substrings counts as the payment
            // reply; any other SMS is ignored and the wait goes on.
            if (sms.getDisplayOriginatingAddress().contains("12345") || sms.getDisplayOriginatingAddress().contains("Easy2Pay")) {
                Log.d("mymy sms broadcast", "yoyo:");
                stopWatchingSms();
                dismisProgress();
                String msg;
                msg = activity.getString(R.string.alert_success_payment, card.price);
                ContextUtils.showAlert(activity, msg);
                confirmPurchase(card.id);
            }
        } else if (action.contentEquals("sms_success")) {
            // sms_success ends the wait and confirms the purchase, exactly as a matching incoming
            // reply does.
            Log.d("mymy gcm ", "show success");
            stopWatchingSms();
            dismisProgress();
            String msg;
            msg = activity.getString(R.string.alert_success_payment, card.price);
            ContextUtils.showAlert(activity, msg);
            confirmPurchase(card.id);
        } else if (action.contentEquals("sms_fail")) {
            // sms_fail ends the wait and rejects the purchase before showing its alert.
            stopWatchingSms();
            dismisProgress();
            rejectPurchase(card.id);
            String msg = activity.getString(R.string.alert_sms_waiting_ignore);
            ContextUtils.showAlert(activity, msg);

        }
    }

    @Override
    public void showConsent(String mode) {
        // The progress dialog is closed before the consent screen opens. The observer, registered
        // with the activity as lifecycle owner, calls loadSubscribeSuccess with the mode string as
        // the card index when the response is 1.
        dismisProgress();
        consentModel.setModeSubscrib(mode);
        consentModel.getResponse().observe(activity, new Observer() {
            @Override
            public void onChanged(@Nullable Object o) {
                Integer i = (Integer) o;

                if (i != null) {
                    if (i == 1) {
                        loadSubscribeSuccess(mode, "");
                    }
                }
            }
        });
        Intent intent = new Intent(activity, ConsentActivity.class);
        activity.startActivity(intent);

    }

    @Override
    public void watingSMS(String cardIndex, String cardName, String price) {
        // The filter requires one of the two actions plus the account authority category.
        // RECEIVER_NOT_EXPORTED means other apps cannot deliver these broadcasts to this receiver.
        IntentFilter intentFilterSuccess = new IntentFilter();
        intentFilterSuccess.addAction("sms_success");
        intentFilterSuccess.addAction("sms_fail");
        // Priority only matters for ordered broadcasts, where it places this receiver before other
        // matching ones.
        intentFilterSuccess.setPriority(Integer.MAX_VALUE);
        intentFilterSuccess.addCategory(activity.getString(R.string.account_authority));
        activity.registerReceiver(this, intentFilterSuccess, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (dialogAction) {
            case 1: {
                // Positive starts a SubscribeTask with this object as listener. A price of 0
                // passes a null password; any other price passes the text of passwordInput.
                if (which == DialogInterface.BUTTON_POSITIVE) {

                    if (card.price == 0) {
                        new SubscribeTask(activity, card.id, card.name, String.valueOf(card.price),
                                null, this).execute(0);
                    } else {
                        String password;
                        password = passwordInput.getText().toString();
                        new SubscribeTask(activity, card.id, card.name, String.valueOf(card.price),
                                password, this).execute(0);
                    }
                } else {
                    dismisProgress();
                }
            }
            break;
            case 2:
                // For the SMS dialog the progress dialog is closed on either button. Only Positive
                // registers for send and delivery results and goes on.
                dismisProgress();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(deliverAction);
                    intentFilter.addAction(sendAction);
                    activity.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                    // Both SEND_SMS and RECEIVE_SMS must be granted for the SMS to go out now.
                    // Otherwise both are requested with code 1237, and sendPurchaseSms is not
                    // called from this path.
                    if (activity.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
                            && activity.checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
                        sendPurchaseSms();
                    } else {
                        // The explanatory toast appears only when a rationale should be shown for
                        // both permissions; the same request follows either way.
                        if (activity.shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)
                                && activity.shouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_SMS)) {
                            ContextUtils.showCustomToast(activity, "For purchase card please allow sms permission");
                            activity.requestPermissions(new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS}, 1237);
                        } else {
                            activity.requestPermissions(new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS}, 1237);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Callbacks to the hosting screen. index carries the card id, except after showConsent, where
     * it carries the consent mode string.
     */
    public interface PaymentListener {
        void onSmsSent(String index);

        void onPurchaseSucceeded(String index);

        void onPurchaseFailed(String index);

        void onDialogConfirmed();
    }
}
