/*
 * Shows one coupon of a card and lets the user redeem it. onCreate resolves which coupon_feeds row
 * to show from saved state, intent extras or a scanned or deep-link code, and loadCouponInfo reads
 * that row and its card from CardProvider to fill in dates, counts, status marker, image, QR code
 * and the use button. loadCouponInfo also sets shared fields (isLive, inPassPeriod, notYetStarted,
 * startTime, endTime, passCode, couponUsed, couponExpired) that applyStatusStyles,
 * updateUseButton, updateQrVisibility and confirmUse read, so it has to run before them. Network
 * work goes through a retained BackgroundTaskFragment, and onPostExecute dispatches each result
 * bundle on its "task" string. A successful use loads two bitmaps and then calls showUseResult,
 * which builds a receipt view, saves it when storage permission allows, and shows a result dialog.
 */
package com.synera.cards.client;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CouponUsageAdapter;
import app.config.ApiConfig;
import org.joda.time.format.PeriodFormat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import app.util.QrCodeGenerator;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import app.task.AddPointTicketTask;
import app.task.BaseTask;
import app.task.CouponDetailTask;
import app.task.PrivateCardSubTask;
import com.bumptech.glide.request.transition.Transition;
import app.ui.BackgroundTaskFragment;
import app.util.CardApi;
import app.util.ContextUtils;
import app.util.ImageLoader;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.synera.cards.client.newhome.PointList;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.RoundedCornersTransformation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is both the background-task listener and a plain dialog listener whose onClick
 * finishes the screen; the failed add-point-ticket dialog uses it that way.
 */
public class CouponActivity extends BaseAppActivity implements BaseTask.TaskListener, android.content.DialogInterface.OnClickListener {

    /**
     * Key of the coupon_feeds row on screen; it can be null until onCreate or findActiveFeed
     * resolves it from sourceId, and refreshDetails may clear and reset it from a scanned code.
     */
    String feedId = null;
    String cardId = null;
    /**
     * Comes from saved state, intent extras, a scanned "UC" code (parsed as an integer, so "0042"
     * becomes "42") or the feed row itself; onActivityResult compares scanned codes against it.
     */
    String sourceId = null;
    private String detailText2 = null;
    private String cardName = null;
    /**
     * Holds the "showusage" intent extra; refreshDetails acts on the value "show" once and then
     * sets the field to null so later refreshes skip that branch.
     */
    private String showUsage = null;
    private String imageUrl;
    Bitmap thumbnailBitmap;
    /**
     * Boxed flag that stays null until loadCouponInfo runs; it is true when the row status is "U",
     * forced to false during a live pass period, and recalculated after a successful use.
     */
    Boolean couponUsed;
    /**
     * Reset to false by every loadCouponInfo call and set to true only in its expired branch;
     * confirmUse reads it together with couponUsed, so loadCouponInfo must have run first.
     */
    private Boolean couponExpired;
    /**
     * Set by showProgressDialog before a use request and cleared when the use result arrives;
     * onPreExecute shows the verifying dialog only while it is set.
     */
    boolean verifying = false;
    /**
     * isLive marks a row whose live_begin is zero or more; inPassPeriod and notYetStarted are set
     * only when live_begin is non-zero, and at most one of them becomes true.
     */
    private boolean isLive = false;
    private boolean inPassPeriod = false;
    private boolean notYetStarted = false;
    /**
     * Word-based length of the live pass, such as "2 hours" or "3 days", shown in the duration row
     * and in the live confirm message.
     */
    private String durationDesc = "";
    /**
     * Live start and end as epoch seconds; both stay 0 for coupons that are not live.
     */
    private long startTime = 0;
    private long endTime = 0;
    /**
     * Pass code from the feed row, shown as "Ref:" text and encoded into the live QR while in the
     * pass period.
     */
    private String passCode = "";

    /**
     * Intent data with "LI:" rewritten to "LI/" so that the segment after it parses as a path;
     * goToLogin reads a username from that path.
     */
    Uri deepLinkUri = null;
    /**
     * One filter shared by all instances, applied to itemFeedImage by loadImage for limited, used
     * and expired coupons.
     */
    private static final ColorMatrixColorFilter
            GRAYSCALE_FILTER;
    static {
        ColorMatrix matrix = new ColorMatrix();
        // Convert RGB to grayscale without using alpha channel
        matrix.set(new float[] { 0.3f,  0.3f, 0.33f, 0.0f, 0.0f, 0.3f,  0.3f, 0.33f, 0.0f, 0.0f, 0.3f,  0.3f, 0.33f, 0.0F, 0.0f, 0.0f, 0.0F, 0.0F, 1.0F, 0.0f });

        GRAYSCALE_FILTER = new ColorMatrixColorFilter(matrix);
    }

    /**
     * All view fields from here on are bound by findViewById in the signed-in branch of onCreate;
     * they stay null when onCreate leaves early for login, welcome or another screen, so methods
     * using them only work after that binding.
     */
    View progressPane;
    private TextView progressMessage;
    Button reconnectButton;

    TextView detailText;
    private View dataLayout;
    private View dataLayout1;
    private TextView usableDate;
    private TextView usableDateLabel;
    private TextView limitText;
    ImageView itemFeedImage;
    ImageView statusImage;

    private ImageView shadowImage;
    private View contentView;

    private TextView validDateText;
    private TextView totalText;
    private TextView availableText;
    private TextView availableLabel;
    private TextView couponCountText;
    private TextView receivedLabel;
    private TextView expireText;
    private TextView expiredLabel;

    private TextView durationText;
    private TextView durationLabel;
    private View durationBlock;

    private RecyclerView usageList;
    private TextView usageTitle;
    private Button verifyButton;
    private View liveButton;

    private ImageView qrCouponImage;
    private ImageView qrLiveImage;
    private TextView livePassText;
    /**
     * Receipt view and transaction code kept while storage permission request 1247 is pending;
     * onRequestPermissionsResult saves them once the permission is granted.
     */
    private View pendingReceiptView;
    private String pendingCode;

    /**
     * Static, so a single progress dialog is shared across instances; showProgressDialog and
     * onPreExecute create one only when none is showing, and dismisProgress closes it.
     */
    public static ProgressDialog progressDialog;

    /**
     * Use-result dialog built by showUseResult.
     */
    AlertDialog infoDialog;
    /**
     * Kept so that confirmUse can dismiss a confirm dialog that is still showing before it opens a
     * new one.
     */
    private AlertDialog confirmDialog;

    private ContentResolver contentResolver;
    private View reconnectPane;
    /**
     * Countdown to the live start; it is cancelled before being replaced and in onDestroy, and its
     * onFinish clears the field before refreshing.
     */
    CountDownTimer countDownTimer;

    /**
     * Retained fragment found or added under the tag "task" in onCreate; every background task
     * (coupon detail, add point ticket, private card subscription) is started through it.
     */
    BackgroundTaskFragment taskFragment;
    CouponActivity self;
    /**
     * Kept so refreshDetails can read the launch data again to find a scanned coupon code.
     */
    Intent launchIntent;

    /**
     * One entry of the "data" JSON array returned with the coupon details, filled in by
     * onPostExecute and shown through CouponUsageAdapter; an entry whose usageStatus is "L"
     * supplies the live QR during the pass period.
     */
    public final class UsageItem {
        public String code;
        public int used;
        public int received;
        public int expired;
        public String status;
        public String usageStatus;
    }

    /**
     * Values loadCouponInfo hands back to refreshDetails and to the use-result branch; expiry and
     * startDate are epoch seconds, and available is decremented locally after a successful use.
     */
    final class CouponInfo {
        int expiry;
        int startDate;
        int available;
        int total;
    }

    /**
     * Reads type_coupon from the first card row whose card_id matches cardId with LIKE, and
     * returns 0 when there is no row. setUseButtonAction hides the button for 0 and 3, confirms
     * directly for 1 and 4, and opens the scanner for other values; values below 3 also hide the
     * coupon QR.
     */
    private int getCouponType() {
        Cursor cursor  = contentResolver.query(CardProvider.CARDS_URI,
                                               new String[]{"type_coupon"},
                                               "card_id like ? ",
                                               new String[]{ cardId },
                                               null);
        if (cursor != null && cursor.getCount() > 0) {
            // On a fresh cursor moveToNext lands on the first row.
            cursor.moveToNext();
            int type = cursor.getInt(0);
            cursor.close();
            return type;
        } else {
            if (cursor != null) cursor.close();
            return 0;
        }
    }

    /**
     * Sets the use button for three cases. In the pass period only the live button shows. Before a
     * live start the button is disabled and gray and shows either a countdown or the start date.
     * Otherwise it is disabled and gray, shows the first matching reason among used, expired,
     * limited, day-limited and not yet usable, and loses its listener. When none of the reasons is
     * true the text is left unchanged.
     */
    private void updateUseButton(boolean isExpired, boolean isUsed, boolean isLimited, boolean isDayLimited, boolean canUse) {
        if (inPassPeriod) {
            liveButton.setVisibility(View.VISIBLE);
            verifyButton.setVisibility(View.GONE);
        } else if (notYetStarted){
            liveButton.setVisibility(View.GONE);
            verifyButton.setEnabled(false);
            verifyButton.setVisibility(View.VISIBLE);
            verifyButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_item_gray, null));
            long now = System.currentTimeMillis() / 1000;
            // The countdown runs only when the start is less than 86400 seconds (one day) away.
            // Example: a start 5000 s from now gives a 5,000,000 ms timer that ticks every second;
            // a start two days away shows the formatted start date instead.
            if (startTime - 86400 < now) {
                // A timer left over from an earlier call is cancelled first so that two timers
                // never write to the button.
                if (countDownTimer != null) countDownTimer.cancel();
                countDownTimer = new CountDownTimer((startTime-now)*1000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        org.joda.time.Period period;
                        // Above one hour the seconds are dropped: 5,000,000 ms (1 h 23 min 20 s)
                        // prints as 1 hour and 23 minutes. Under one hour seconds stay, so 90,000
                        // ms prints as 1 minute and 30 seconds.
                        if (millisUntilFinished > 3600000) {
                            period = new org.joda.time.Period(0, millisUntilFinished).normalizedStandard(org.joda.time.PeriodType.standard().withSecondsRemoved().withMillisRemoved());
                        } else {
                            period = new org.joda.time.Period(0, millisUntilFinished).normalizedStandard(org.joda.time.PeriodType.standard().withMillisRemoved());
                        }

                        // Joda-Time's word-based formatter writes the period in the default
                        // locale, and the text is inserted into the live_start_label format.
                        String text = PeriodFormat.wordBased(Locale.getDefault()).print(period);
                        verifyButton.setText(String.format(getString(R.string.live_start_label), text));
                    }

                    @Override
                    public void onFinish() {
                        // Clears the field before refreshing; requestUseCoupon(false) shows the
                        // progress pane and fetches fresh details so that the screen can switch
                        // into the pass period.
                        countDownTimer = null;
                        requestUseCoupon(false);
                    }
                }.start();
            }else {
                verifyButton.setText(String.format(getString(R.string.live_start_label), ContextUtils.formatDateTime((int)startTime, Locale.getDefault())));
            }
        } else {
            liveButton.setVisibility(View.GONE);
            verifyButton.setEnabled(false);
            verifyButton.setVisibility(View.VISIBLE);
            verifyButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_item_gray, null));
            // Checked in this order, so a coupon that is both used and expired shows the used
            // text.
            if (isUsed) {
                verifyButton.setText(getResources().getString(R.string.activity_coupon_used));
            } else if (isExpired) {
                verifyButton.setText(getResources().getString(R.string.activity_coupon_expired));
            } else if (isLimited) {
                verifyButton.setText(getResources().getString(R.string.activity_coupon_limited));
            } else if (isDayLimited) {
                verifyButton.setText(getResources().getString(R.string.activity_coupon_daylimited));
            } else if (!canUse) {
                verifyButton.setText(getResources().getString(R.string.activity_coupon_periodlimited));
            }
            // Removing the listener keeps the disabled button from reacting if it is enabled again
            // elsewhere before setUseButtonAction sets a new action.
            verifyButton.setOnClickListener(null);
        }
    }

    /**
     * In the pass period the argument is ignored: the live QR, live button and "Ref:" text show
     * and the QR is drawn from passCode. Otherwise the live parts are hidden, and used == true
     * hides the coupon QR and its data block while false shows them. Most callers pass true only
     * to hide the coupon QR.
     */
    private void updateQrVisibility(boolean used) {
        if (inPassPeriod) {
            qrLiveImage.setVisibility(View.VISIBLE);
            verifyButton.setVisibility(View.GONE);
            liveButton.setVisibility(View.VISIBLE);
            qrCouponImage.setVisibility(View.GONE);
            dataLayout1.setVisibility(View.GONE);
            livePassText.setVisibility(View.VISIBLE);
            // The reference text uses the pass code from the feed row; showUsageHistory can later
            // replace both text and QR with the code of the "L" usage entry.
            livePassText.setText("Ref:"+passCode);
            showQrCode(qrLiveImage, passCode);
        } else {
            verifyButton.setVisibility(View.VISIBLE);
            liveButton.setVisibility(View.GONE);
            livePassText.setVisibility(View.GONE);
            qrLiveImage.setVisibility(View.GONE);
            if (!used) {
                qrCouponImage.setVisibility(View.VISIBLE);
                dataLayout1.setVisibility(View.VISIBLE);
            } else {
                qrCouponImage.setVisibility(View.GONE);
                dataLayout1.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Enables the button with the use label, then shapes it by the card's coupon type; callers
     * reach it only for coupons that are usable now (expiring, new or normal branches of
     * loadCouponInfo).
     */
    private void setUseButtonAction() {
        verifyButton.setEnabled(true);
        verifyButton.setText(R.string.activity_use_coupon);

        int type = getCouponType();
        // Types below 3 never show the coupon QR; for types 3 and above loadCouponInfo calls
        // updateQrVisibility(false) afterwards to show it.
        if (type < 3) {
            updateQrVisibility(true);
        }
        if (type == 0 || type == 3) {
            verifyButton.setVisibility(View.GONE);
        } else {
            verifyButton.setVisibility(View.VISIBLE);
            verifyButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_item_default, null));
            // Types 1 and 4 ask for confirmation right away with type 0 and no code; the remaining
            // types open the QR scanner, whose result onActivityResult reads from the "result"
            // extra.
            if (type == 1 || type == 4) {
                verifyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmUse(0, null);
                    }
                });
            } else {
                verifyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CouponActivity.this, QrScannerActivity.class);
                        startActivityForResult(intent, 90);
                    }
                });
            }
        }
    }

    /**
     * Reads the current feed row and applies it to the screen, returning null when feedId is null
     * or no row matches. Besides the returned CouponInfo it sets sourceId, detailText2, cardName,
     * passCode, the live fields and the used/expired flags, and it applies styles, QR visibility
     * and the button, so it must run before anything that reads those fields.
     */
    final CouponInfo loadCouponInfo() {
        if (feedId == null) return null;

        Cursor cursor = contentResolver.query(CardProvider.COUPON_FEEDS_URI, new String[]{
                "created",
                "expired", "image_url",
                "detail", "status", "source_id",
                "used", "limited", "useflag", "limit_no",
                "begin_date", "total", "avaiable",
                "duration", "duration_type", "pass_code",
                "live_begin", "received"},
                "feed_id like ? ",
                new String[]{feedId}, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            CouponInfo info = new CouponInfo();

            // These fields are read later by showQrCode (sourceId) and by the receipt in
            // showUseResult (cardName).
            sourceId = cursor.getString(cursor.getColumnIndex("source_id"));
            detailText2 = cursor.getString(cursor.getColumnIndex("detail"));
            cardName = loadCardName(cardId);

            final long liveStart = cursor.getLong(cursor.getColumnIndex("live_begin"));
            final long duration = cursor.getLong(cursor.getColumnIndex("duration"));
            final String durationType = cursor.getString(cursor.getColumnIndex("duration_type"));
            passCode = cursor.getString(cursor.getColumnIndex("pass_code"));
            int received = cursor.getInt(cursor.getColumnIndex("received"));

            int expired, beginDate, total, available;
            boolean limited;

            expired = cursor.getInt(cursor.getColumnIndex("expired"));
            beginDate = cursor.getInt(cursor.getColumnIndex("begin_date"));
            total = cursor.getInt(cursor.getColumnIndex("total"));
            available = cursor.getInt(cursor.getColumnIndex("avaiable"));
            limited = cursor.getInt(cursor.getColumnIndex("limited")) == 1;

            // Newlines become <br /> before Html.fromHtml because HTML parsing collapses raw
            // newlines; Linkify then turns URLs, email addresses and phone numbers in the copied
            // text into clickable links.
            String showText = detailText2.replace("\n", "<br />");
            Spanned spannedString = Html.fromHtml(showText);
            SpannableString scapable = new SpannableString(spannedString);
            Linkify.addLinks(scapable, Linkify.ALL);
            Html.toHtml(scapable);
            detailText.setText(scapable);


            // Status "U" is the value the use-result branch writes once the available count
            // reaches zero.
            couponUsed = cursor.getString(cursor.getColumnIndex("status")).equals("U");
            // A live_begin of 0 still marks the coupon as live but skips the start and end checks
            // below, so neither phase flag is set.
            if (liveStart >= 0) {
                isLive = true;
                long now = System.currentTimeMillis()/1000;
                long end = 0;
                startTime = liveStart;
                org.joda.time.Period period;
                // Duration type "S" counts seconds: with liveStart 1,000,000 and duration 7200 the
                // end is 1,007,200 and the text reads 2 hours. Durations above 3,600,000 seconds
                // are described in whole days only.
                if (durationType.contentEquals("S")) {

                    end = liveStart + duration;
                    if (duration > 3600000) {
                        period = new org.joda.time.Period(liveStart * 1000, end*1000, org.joda.time.PeriodType.dayTime()).normalizedStandard(org.joda.time.PeriodType.days());
                    } else {
                        period = new org.joda.time.Period(liveStart * 1000, end*1000, org.joda.time.PeriodType.time()).normalizedStandard(org.joda.time.PeriodType.standard().withMillisRemoved().withSecondsRemoved());
                    }
                    durationDesc = PeriodFormat.wordBased(Locale.getDefault()).print(period);
                } else {
                    Date start = new Date(liveStart);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(liveStart*1000);
                    // Adding duration - 1 days keeps the start day inside the count; a duration of
                    // 1 ends the same day at 23:59.
                    calendar.add(Calendar.DAY_OF_MONTH, (int)duration-1);
                    calendar.set(Calendar.HOUR_OF_DAY, 23);
                    calendar.set(Calendar.MINUTE, 59);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    end = calendar.getTime().getTime()/1000;
                    Log.d("mymy","yoyo");
                    period = new org.joda.time.Period(liveStart*1000, (liveStart+(duration*86400))*1000, org.joda.time.PeriodType.dayTime()).normalizedStandard(org.joda.time.PeriodType.days());
                    durationDesc = PeriodFormat.wordBased(Locale.getDefault()).print(period);
                }

                endTime = end;
                // A future start sets notYetStarted; a start already passed but before the end
                // sets inPassPeriod and forces couponUsed to false, so confirmUse and the styles
                // treat the pass as usable; after the end neither flag is set and the normal
                // status logic below applies.
                if(liveStart != 0){
                    if(liveStart > now){
                        notYetStarted = true;
                    }else if(now < end){
                        inPassPeriod = true;
                        couponUsed = false;
                        updateQrVisibility(true);
                    } else {
                        inPassPeriod = false;
                    }
                }
                // Draws a QR with otp "0" on the live image during the pass period and on the
                // coupon image otherwise.
                updateLiveQr();
            }
            couponExpired = false;

            // Bitmask of usable weekdays, bit 0 Monday through bit 6 Sunday. 0x7F, 0x60 and 0x1F
            // get the everyday, weekend and weekday strings; any other value appends one day
            // string per set bit from Monday on, so 0x05 gives the Monday string followed by the
            // Wednesday string.
            int usableFlag = cursor.getInt(cursor.getColumnIndex("useflag"));

            String usableDateText = "";
            if (usableFlag != 0) {
                switch (usableFlag) {
                    case 0x7F: // Every days
                        usableDateText = getString(R.string.date_everyday);
                        break;
                    case 0x60: // weekend
                        usableDateText = getString(R.string.date_weekend);
                        break;
                    case 0x1F: // weekday
                        usableDateText = getString(R.string.date_weekday);
                        break;
                    default:
                        if ((usableFlag&0x1)==0x1) {
                            usableDateText += getString(R.string.days_mon);
                        }
                        if ((usableFlag&0x2)==0x2) {
                            usableDateText += getString(R.string.days_tue);
                        }
                        if ((usableFlag&0x4)==0x4) {
                            usableDateText += getString(R.string.days_wed);
                        }
                        if ((usableFlag&0x8)==0x8) {
                            usableDateText += getString(R.string.days_thu);
                        }
                        if ((usableFlag&0x10)==0x10) {
                            usableDateText += getString(R.string.days_fri);
                        }
                        if ((usableFlag&0x20)==0x20) {
                            usableDateText += getString(R.string.days_sat);
                        }
                        if ((usableFlag&0x40)==0x40) {
                            usableDateText += getString(R.string.days_sun);
                        }
                }
                usableDate.setText(usableDateText);
                usableDate.setVisibility(View.VISIBLE);
                usableDateLabel.setVisibility(View.VISIBLE);
            } else {
                // A flag of 0 hides the usable-days row, and it also makes canUseToday below
                // false, because no weekday bit is set.
                usableDate.setVisibility(View.GONE);
                usableDateLabel.setVisibility(View.GONE);
            }

            // Limitation
            int limit = cursor.getInt(cursor.getColumnIndex("limit_no"));
            // A limit of 0 shows the no-limit string; any other number is inserted into the
            // limit_limit format.
            limitText.setText(limit == 0 ? getString(R.string.limit_nolimit)
                    : getString(R.string.limit_limit, String.valueOf(limit)));

            boolean canUseToday;
            Calendar c = Calendar.getInstance();
            int weekday = c.get(Calendar.DAY_OF_WEEK);
            // Monday is bit 0, Sunday is bit 6
            int flag = (int) Math.pow(0x2, ((weekday+5) % 7));
            canUseToday = (usableFlag&flag) == flag;
            // On a day outside the mask the coupon QR is hidden.
            if(!canUseToday) updateQrVisibility(true);

            if (limited) {
                availableText.setTextColor(Color.RED);
                availableLabel.setTextColor(Color.RED);
            } else {
                availableText.setTextColor(Color.argb(255, 117, 117, 117));
                availableLabel.setTextColor(Color.argb(255, 117, 117, 117));
            }

            // Outside live phases the first matching case sets the marker and image: limited,
            // expiring within seven days (604,800 s), used, expired, received less than a day
            // (86,400 s) ago, or normal. Example: an unused coupon whose expiry is three days away
            // takes the expiring branch even if it was received today.
            if (!inPassPeriod && !notYetStarted) {
                // Limited coupons get the grayscale image and a hidden QR, and setUseButtonAction
                // is not called, so the button keeps whatever state applyStatusStyles gives it.
                if (!couponUsed && limited) {
                    // coupon limited
                    statusImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_marker_limited_coupon, null));
                    loadImage(cursor.getString(cursor.getColumnIndex("image_url")), true);
                    updateQrVisibility(true);
                } else if ((System.currentTimeMillis() / 1000 > expired - 60 * 60 * 24 * 7
                        && !isExpired(expired)) && !couponUsed) {
                    // coupon near expired
                    statusImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_marker_expiring_coupon, null));
                    loadImage(cursor.getString(cursor.getColumnIndex("image_url")), false);
                    // Only the usable branches (expiring, new, normal) wire up the use button.
                    setUseButtonAction();
                    updateLiveQr();
                } else if (couponUsed) {
                    // coupon used
                    statusImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_marker_used_coupon, null));
                    loadImage(cursor.getString(cursor.getColumnIndex("image_url")), true);
                    updateQrVisibility(true);
                } else if (isExpired(expired)) {
                    // coupon expired
                    couponExpired = true;
                    statusImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_marker_expired_coupon, null));
                    loadImage(cursor.getString(cursor.getColumnIndex("image_url")), true);
                    updateQrVisibility(true);
                } else if ((System.currentTimeMillis() / 1000 < received + 60 * 60 * 24) && !couponUsed) {
                    // coupon new
                    statusImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_marker_new_coupon, null));
                    loadImage(cursor.getString(cursor.getColumnIndex("image_url")), false);
                    setUseButtonAction();
                    // Coupon types 3 and above show the coupon QR together with the redrawn QR;
                    // lower types hide it.
                    if (getCouponType() >= 3) {
                        updateQrVisibility(false);
                        updateLiveQr();
                    } else {
                        updateQrVisibility(true);
                    }
                } else {
                    // normal coupon
                    statusImage.setVisibility(View.GONE);
                    statusImage.setImageBitmap(null);
                    loadImage(cursor.getString(cursor.getColumnIndex("image_url")), false);
                    setUseButtonAction();
                    if (getCouponType() >= 3) {
                        updateQrVisibility(false);
                        updateLiveQr();
                    } else {
                        updateQrVisibility(true);
                    }
                }
            }else{
                // During a live phase the image stays in colour, the coupon QR is hidden (the live
                // QR was already handled above) and no marker shows.
                loadImage(cursor.getString(cursor.getColumnIndex("image_url")), false);
                updateQrVisibility(true);
                statusImage.setVisibility(View.GONE);
                statusImage.setImageBitmap(null);
            }

            long now = System.currentTimeMillis()/1000;

            // The last two arguments mean not usable on today's weekday, and begin date reached;
            // the expiring test uses the same seven-day window as the branch above.
            applyStatusStyles(couponExpired, couponUsed, System.currentTimeMillis() / 1000 > expired - 60 * 60 * 24 * 7 && !isExpired(expired), limited, !canUseToday, now >= beginDate);

            // A row with a receive time but no positive expiry gets an expiry one Julian year
            // (31,557,600 s) after receipt: received 1,700,000,000 gives 1,731,557,600. Otherwise
            // the stored expiry is used as it is.
            info.expiry = received > 0 && expired <= 0 ? received + 31557600 : expired;
            info.startDate = beginDate;
            info.available = available;
            info.total = total;

            cursor.close();
            return info;
        }
        if (cursor != null) cursor.close();
        return null;
    }

    /**
     * Looks up the card name in the local cards table by card_id and, when that gives nothing, in
     * the online cards table by _id; it returns "" when neither holds a row.
     */
    private String loadCardName(String findCardId) {
        String name = "";
        ContentResolver cr = getContentResolver();
        Cursor cursor  = cr.query(CardProvider.CARDS_URI,
                                  new String[]{"name"},
                                  " card_id like ? ",
                                  new String[]{findCardId},
                                  null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            name = cursor.getString(0);
        }
        if (cursor != null) cursor.close();
        if (name.isEmpty()) {
            cursor  = cr.query(CardProvider.CARDS_ONLINE_URI,
                               new String[]{"name"},
                               " _id like ? ",
                               new String[]{findCardId},
                               null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                name = cursor.getString(0);
            }
            if (cursor != null) cursor.close();
        }
        return name;
    }

    /**
     * Checks that the provider holds a row for this coupon and settles feedId, querying by
     * sourceId first and by feedId only when sourceId is null. With feedId already set, any
     * returned row counts as found. With feedId null, the first row that is unexpired and has
     * status "A" wins; otherwise the row with the newest created time is used. Returns false when
     * neither id is set or no row matches.
     */
    private boolean findActiveFeed() {
        Cursor cursor = null;
        boolean found = false;
        if (sourceId != null) {
            cursor = contentResolver.query(CardProvider.COUPON_FEEDS_URI, new String[]{
                            "feed_id",
                            "expired", "status",
                            "created",
                            "begin_date"},
                    "source_id like ? ",
                    new String[]{sourceId}, null);
        } else if (feedId != null) {
            cursor = contentResolver.query(CardProvider.COUPON_FEEDS_URI, new String[]{
                            "feed_id",
                            "expired", "status",
                            "created",
                            "begin_date"},
                    "feed_id like ? ",
                    new String[]{feedId}, null);
        }

        String candidate = null;
        long latest = 0;
        if (cursor != null) {
            cursor.getCount();
            while (cursor.moveToNext()) {
                // Rows are only inspected when feedId still has to be chosen; an already-known
                // feedId just needs one row to exist.
                if (feedId == null) {
                    long expired = cursor.getLong(cursor.getColumnIndex("expired"));
                    String status = cursor.getString(cursor.getColumnIndex("status"));
                    if (!isExpired(expired) && status.contentEquals("A")) {
                        feedId =  cursor.getString(cursor.getColumnIndex("feed_id"));
                        found = true;
                        break;
                    } else {
                        long created = cursor.getLong(cursor.getColumnIndex("created"));
                        if (created > latest) {
                            latest = created;
                            candidate = cursor.getString(cursor.getColumnIndex("feed_id"));
                        }
                    }
                } else {
                    found = true;
                    break;
                }
            }
            // Falls back to the newest row, so an expired or used coupon still opens instead of
            // closing the screen.
            if (!found && candidate != null) {
                feedId = candidate;
                found = true;
            }
        }
        if (cursor != null) cursor.close();
        return found;
    }

    /**
     * Hides the coupon content and shows the progress pane and message inside the reconnect pane,
     * with the reconnect button hidden; hideProgress and showAllDetails undo this.
     */
    final void showProgress() {
        Log.d("mymy", "showprogress");
        dataLayout.setVisibility(View.GONE);
        shadowImage.setVisibility(View.GONE);
        itemFeedImage.setVisibility(View.GONE);
        statusImage.setVisibility(View.GONE);
        progressPane.setVisibility(View.VISIBLE);
        progressMessage.setVisibility(View.VISIBLE);
        reconnectButton.setVisibility(View.GONE);
        reconnectPane.setVisibility(View.VISIBLE);
    }

    /**
     * Also makes contentView visible, which showProgress never hides, so it is safe to call after
     * the reconnect layout has hidden other parts.
     */
    private void hideProgress() {
        Log.d("mymy", "hidprogress");
        contentView.setVisibility(View.VISIBLE);
        progressPane.setVisibility(View.GONE);
        progressMessage.setVisibility(View.GONE);
        reconnectButton.setVisibility(View.GONE);

        dataLayout.setVisibility(View.VISIBLE);
        shadowImage.setVisibility(View.VISIBLE);
        itemFeedImage.setVisibility(View.VISIBLE);
        statusImage.setVisibility(View.VISIBLE);
        reconnectPane.setVisibility(View.GONE);
    }

    /**
     * Compares epoch seconds strictly, so a coupon is still valid during the second equal to its
     * expiry time.
     */
    private static boolean isExpired(long expired) {
        long now = System.currentTimeMillis() / 1000;
        return now > expired;
    }

    /**
     * Colours the labels and refreshes the button in two stages: the first depends on the live
     * phase and on used/limited/day-limited, the second on expired or pass period versus whether
     * the begin date has passed. updateUseButton can run more than once in one call, and the last
     * call sets the final button state. Gray is 117,117,117, an expiring date is orange 255,102,0,
     * and problems are red.
     */
    private void applyStatusStyles(boolean isExpired, boolean isUsed, boolean isExpiring, boolean isLimited, boolean isDayLimited, boolean canUse) {
        Drawable draw;

        // In a live phase the expiry row is hidden; only a coming start refreshes the button here,
        // and the pass period leaves the live button set by updateQrVisibility.
        if (inPassPeriod || notYetStarted) {
            expiredLabel.setVisibility(View.GONE);
            expireText.setVisibility(View.GONE);
            if (notYetStarted) {
                updateUseButton(isExpired, isUsed, isLimited, isDayLimited, canUse);
            }

        } else {
            if (isLive) {
                validDateText.setTextColor(Color.argb(255, 117, 117, 117));
                receivedLabel.setTextColor(Color.argb(255, 117, 117, 117));
            }

            // A used coupon has its current drawable passed through ContextUtils.makeGrayscale and
            // set back, and the button shows the used text.
            if (isUsed) {
                expireText.setVisibility(View.VISIBLE);
                expiredLabel.setVisibility(View.VISIBLE);
                validDateText.setTextColor(Color.argb(255, 117, 117, 117));
                receivedLabel.setTextColor(Color.argb(255, 117, 117, 117));
                draw = itemFeedImage.getDrawable();
                ContextUtils.makeGrayscale(draw);
                itemFeedImage.setImageDrawable(draw);
                updateUseButton(isExpired, isUsed, isLimited, isDayLimited, canUse);
            } else {
                if (isLimited) {
                    updateUseButton(isExpired, isUsed, isLimited, isDayLimited, canUse);
                } else if (isDayLimited) {
                    updateUseButton(isExpired, isUsed, isLimited, isDayLimited, canUse);
                }
                expireText.setVisibility(View.VISIBLE);
                expiredLabel.setVisibility(View.VISIBLE);
            }

            // Usable-days text turns red when today is not an allowed weekday.
            if (isDayLimited) {
                usableDate.setTextColor(Color.RED);
                usableDateLabel.setTextColor(Color.RED);
            } else {
                usableDate.setTextColor(Color.argb(255, 117, 117, 117));
                usableDateLabel.setTextColor(Color.argb(255, 117, 117, 117));
            }
        }

        // Expired coupons and running passes show their end dates in red; only expired ones also
        // get the gray image, so a running pass keeps its colours.
        if (isExpired || inPassPeriod) {
            validDateText.setTextColor(Color.argb(255, 117, 117, 117));
            receivedLabel.setTextColor(Color.argb(255, 117, 117, 117));
            expireText.setTextColor(Color.RED);
            durationText.setTextColor(Color.RED);
            expiredLabel.setTextColor(Color.RED);
            if (!inPassPeriod) {
                draw = itemFeedImage.getDrawable();
                ContextUtils.makeGrayscale(draw);
                itemFeedImage.setImageDrawable(draw);
            }

            updateUseButton(isExpired, isUsed, isLimited, isDayLimited, canUse);
        } else {
            // canUse is false while the begin date is still ahead, which gives the period-limited
            // button text when no earlier reason applies.
            if (!canUse) {
                updateUseButton(isExpired, isUsed, isLimited, isDayLimited, canUse);
            } else {
                durationText.setTextColor(Color.argb(255, 117, 117, 117));
                if (!isUsed) {
                    validDateText.setTextColor(Color.argb(255, 117, 117, 117));
                    receivedLabel.setTextColor(Color.argb(255, 117, 117, 117));
                    if (isExpiring) {
                        expireText.setTextColor(Color.argb(255, 255, 102, 0));
                        expiredLabel.setTextColor(Color.argb(255, 255, 102, 0));
                    } else {
                        expireText.setTextColor(Color.argb(255, 117, 117, 117));
                        expiredLabel.setTextColor(Color.argb(255, 117, 117, 117));
                    }
                }
            }
        }
    }

    /**
     * Builds the coupon image URL from ApiConfig.BASE_URL, the row's image path and the token and
     * device UUID as query parameters, keeps it in imageUrl for the use-result chain, and loads it
     * sized to the screen width with twice that as the second size.
     */
    private void loadImage(String path, boolean used) {
        ImageLoader imgLoader = ImageLoader.getInstance(this);
        String token = CardApi.findToken(this);
        imageUrl = String.format(ApiConfig.BASE_URL+"%s?token=%s&uuid=%s", path, token, CardApi.getDeviceUuid(this));

        // A colour filter of 0 is fully transparent, so it clears the grayscale filter that an
        // earlier call may have left on this reused view.
        if (used) itemFeedImage.setColorFilter(GRAYSCALE_FILTER);
        else itemFeedImage.setColorFilter(0);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        imgLoader.loadImage(imageUrl, itemFeedImage, ResourcesCompat.getDrawable(getResources(), R.drawable.card_thumbnail_loading, null),
                displayMetrics.widthPixels, 2 * displayMetrics.widthPixels, 0);
    }

    /**
     * Encodes "cp:" followed by six colon-separated fields: first device-info entry, first four
     * UUID characters, cardId with "OL" removed, sourceId, feedId and the otp, into an 800 px QR.
     * Example: cardId "OL12" and otp "0" give "cp:<device>:<uuid4>:12:<source>:<feed>:0".
     * Locale.ENGLISH keeps the formatting independent of the device language.
     */
    private void showQrCode(ImageView image,  String otp) {
        String[] device = QrCodeGenerator.getDeviceInfo(this);

        //set QR code
        String desc = String.format(Locale.ENGLISH, "cp:%s:%s:%s:%s:%s:%s",
                device[0], CardApi.getDeviceUuid(this).substring(0, 4),
                cardId.replace("OL", ""), sourceId, feedId, otp);
        Bitmap bitmap = QrCodeGenerator.createQrBitmap(800, desc);
        image.setImageBitmap(bitmap);
    }

    /**
     * Fills the dates, counts and live rows from loadCouponInfo, then looks at the launch data. A
     * scanned "UC" code selects the active row of its source and, when checkUse is true, asks to
     * confirm its use; without launch data the "show" usage flag either refreshes a live coupon or
     * shows the used state. onCreate passes false and the detail result passes true, so the prompt
     * only appears after fresh data arrived.
     */
    private void refreshDetails(boolean checkUse) {
        CouponInfo info = loadCouponInfo();
        if (info != null) {
            validDateText.setText(ContextUtils.formatDateTime(info.startDate, getResources().getConfiguration().locale));
            expireText.setText(ContextUtils.formatDateTime(info.expiry, getResources().getConfiguration().locale));
            availableText.setText(ContextUtils.formatNumber(this, info.available));
            // Badge rule: 0 or 1 hides it, 2 to 9 show the number, 10 or more show "9+".
            if (info.available <= 1) couponCountText.setVisibility(View.GONE);
            else {
                couponCountText.setVisibility(View.VISIBLE);
                if (info.available < 10) couponCountText.setText(String.valueOf(info.available));
                else couponCountText.setText(Html.fromHtml("9+"));
            }
            totalText.setText(ContextUtils.formatNumber(this, info.total));
        }
        // For live coupons the start replaces the valid date (red while the start is ahead), and
        // the duration row shows "until" plus the end time during the pass, or the duration text
        // otherwise; coupons that are not live hide the duration block.
        if (isLive) {
            if (inPassPeriod || notYetStarted) {
                if(notYetStarted){
                    validDateText.setTextColor(Color.RED);
                }else {
                    validDateText.setTextColor(Color.argb(255, 117, 117, 117));
                }
                validDateText.setText(ContextUtils.formatDateTime((int)startTime, getResources().getConfiguration().locale));
            }
            durationLabel.setText(getString(R.string.pass_duration));
            if (inPassPeriod) {
                durationText.setText(getString(R.string.pass_util) + " " + ContextUtils.formatDateTime((int) endTime, Locale.getDefault()));
            } else {
                durationText.setText(durationDesc);
            }
        } else {
            durationBlock.setVisibility(View.GONE);
        }

        String deviceUid = null;
        if (launchIntent != null) {
            Uri data = launchIntent.getData();
            if (data != null) {
                String code = data.toString().replace("ldcd://", "");
                Log.d("query qr", code);
                String[] split = code.split(":");
                if (split.length > 3 && split[1].equals("UC")) {
                    String source = String.valueOf(Integer.valueOf(split[3]));
                    feedId = null;
                    Cursor cur = getContentResolver().query(CardProvider.COUPON_FEEDS_URI,
                            new String[]{"feed_id"}, "source_id like ? AND status like ?",
                            new String[]{source, "A"}, null);
                    if (cur != null) {
                        // The loop keeps the last active row with that source when there are
                        // several.
                        while (cur.moveToNext()) {
                            feedId = cur.getString(0);
                        }
                        cur.close();
                    }
                    // No active coupon for the scanned source shows a non-cancelable alert that
                    // closes the screen, and the return stops the confirm step below.
                    if (feedId == null) {
                        String message = getResources().getString(R.string.activity_coupon_alert_no_coupon);
                        String okLabel = getResources().getString(R.string.ok);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton(okLabel, new android.content.DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                    }
                                });
                        builder.create().show();
                     return;
                    } else {
                        deviceUid = code;

                    }

                }
            } else if (showUsage != null && showUsage.contentEquals("show")) {
                showUsage = null;

                // A live coupon refreshes from the server with the progress pane instead of being
                // marked used.
                if (isLive) {
                    requestUseCoupon(false);
                } else {
                    statusImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_marker_used_coupon));
                    Drawable draw = itemFeedImage.getDrawable();
                    ContextUtils.makeGrayscale(draw);
                    itemFeedImage.setImageDrawable(draw);

                    long now = System.currentTimeMillis() / 1000;
                    // Applies the used styling with every other flag false, which grays the image
                    // and sets the used button text.
                    applyStatusStyles(false, true, false, false, false, false);
                }
            }
        }
        // The whole scanned code, not just the source, is handed to confirmUse as the code to
        // redeem.
        if (deviceUid != null && checkUse) {
            confirmUse(1, deviceUid);
        }
    }

    /**
     * Shows the content, image and marker and hides every progress and reconnect view, whatever
     * state showProgress or the reconnect layout left.
     */
    private void showAllDetails() {
        Log.d("mymy", "showalldetail");
        contentView.setVisibility(View.VISIBLE);
        dataLayout.setVisibility(View.VISIBLE);
        shadowImage.setVisibility(View.VISIBLE);
        itemFeedImage.setVisibility(View.VISIBLE);
        statusImage.setVisibility(View.VISIBLE);

        progressPane.setVisibility(View.GONE);
        progressMessage.setVisibility(View.GONE);
        reconnectButton.setVisibility(View.GONE);
        reconnectPane.setVisibility(View.GONE);
    }

    /**
     * Every button of a dialog that uses the activity as listener closes the screen.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Type 0 comes from the use button and type 1 from a scanned code, which arrives as code; both
     * go to CouponUseDialogListener. A used or expired coupon only gets a non-cancelable alert
     * whose OK goes to CouponFinishDialogListener. Live coupons use a confirm message that
     * includes the pass length, and the message is parsed as HTML.
     */
    private void confirmUse(final int type, final String code) {
        if (couponUsed || couponExpired) {
            String message;
            if (couponUsed) {
                message = getResources().getString(R.string.activity_coupon_alert_no_coupon);
            } else {
                message = getResources().getString(R.string.activity_coupon_alert_coupon_expired);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK", new CouponFinishDialogListener(this));
            builder.create().show();
        } else {

            CouponUseDialogListener listener = new CouponUseDialogListener(type, this, code);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String msg = getResources().getString(R.string.activity_coupon_alert_confirm_using_coupon);
            if (isLive) {
                msg = getResources().getString(R.string.activity_coupon_alert_confirm_using_live, durationDesc);
            }
            if (confirmDialog != null && confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            confirmDialog = builder.setMessage(Html.fromHtml(msg))
                    .setPositiveButton(getResources().getString(R.string.yes), listener)
                    .setNegativeButton(getResources().getString(R.string.no), listener)
                    .show();
        }
    }

    /**
     * Replaces the list with a new layout manager and adapter on each call. During the pass period
     * every entry with usage status "L" (any case) sets the reference text and redraws the live QR
     * with its code minus the first character, such as "X123" giving "123"; the last such entry
     * wins.
     */
    private void showUsageHistory(ArrayList<UsageItem> list) {
        usageList.removeAllViewsInLayout();
        usageList.setVisibility(View.VISIBLE);
        usageTitle.setVisibility(View.VISIBLE);
        usageList.setLayoutManager(new LinearLayoutManager(this));
        usageList.setAdapter(new CouponUsageAdapter(this, list));
        for (UsageItem item: list) {
            if (inPassPeriod && item.usageStatus.equalsIgnoreCase("L")) {
                livePassText.setText("Ref:"+item.code);
                String otp = item.code.substring(1);
                showQrCode(qrLiveImage, otp);
            }
        }
    }

    private void goToLogin() {
        if (deepLinkUri != null) {
            Intent intent = new Intent(self, LoginActivity.class);
            String username = deepLinkUri.getPath().substring(1);
            intent.putExtra("username", username);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Builds the card thumbnail URL as BASE_URL + thumb_id + "/" + density truncated to an int +
     * "/" + img_update, adding "?level=" when the level is non-empty and not "0". A density of
     * 2.625 becomes 2. Returns null when no card row matches.
     */
    private String buildImageUrl() {
        float scale = getResources().getDisplayMetrics().density;
        Cursor cursor  =  contentResolver.query(CardProvider.CARDS_URI,
                                                new String[]{"level_id", "img_update",
                                                             "name", "status", "card_type", "thumb_id",
                                                             "unread_feeds", "card_id", "card_description",
                                                             "pin", "created", "expire_date",
                                                             "nears"},
                                "card_id like ?", new String[]{cardId}, null);

        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) cursor.close();
            return null;
        }
        String level = cursor.getString(cursor.getColumnIndex("level_id"));
        String thumid = cursor.getString(cursor.getColumnIndex("thumb_id"));
        String last_update = cursor.getString(cursor.getColumnIndex("img_update"));
        cursor.close();

        String path = ApiConfig.BASE_URL + thumid + "/" + String.valueOf((int) scale) + "/" + last_update;
        if (level != null && !level.isEmpty() && !level.contentEquals("0")) {
            path += "?level=" + level;
        }
        return path;
    }

    /**
     * Static entry used by ReceiptImageCallback with the coupon image bitmap. On success it builds
     * a receipt view with card logo, name, user, date, detail text and a QR of the transaction
     * code, saves it depending on storage permission, and then always shows the custom result
     * dialog whose Done button goes to CouponMarkUsedClickListener.
     */
    static void showUseResult(CouponActivity self, boolean status, String code, Bitmap qrbitmap) {
        // Dialog success or fail
        int timestamp = (int)(System.currentTimeMillis() / 1000);
        String title, msg, msg_cancel;
        if (status) {
            title = self.getResources().getString(R.string.activity_coupon_alert_use_coupon_successful_title);
            msg = self.getResources().getString(R.string.activity_coupon_alert_use_coupon_successful_msg);

            LayoutInflater mLayoutInflater = (LayoutInflater) self.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // The receipt is inflated without a parent and never attached to the screen;
            // captureViewToGallery receives it together with contentView.
            View receipt = mLayoutInflater.inflate(R.layout.coupon_used, null);
            ImageView imageLogo = (ImageView) receipt.findViewById(R.id.img_card);
            TextView tv_card_name = (TextView) receipt.findViewById(R.id.tv_card_name);
            TextView tvDate = (TextView) receipt.findViewById(R.id.tvDate);
            TextView tv_description_detail = (TextView) receipt.findViewById(R.id.tv_description_detail);
            TextView tv_customer_name = (TextView) receipt.findViewById(R.id.tv_customer_name);
            ImageView img_coupon = (ImageView) receipt.findViewById(R.id.img_coupon);
            TextView tv_coupon_code = (TextView) receipt.findViewById(R.id.tv_coupon_code);
            ImageView img_qrcode = (ImageView) receipt.findViewById(R.id.img_qrcode);
            // set text in this layout.
            img_qrcode.setImageBitmap(QrCodeGenerator.createQrBitmap(800, "" + code));
            tv_description_detail.setText(self.detailText.getText());
            img_coupon.setImageBitmap(qrbitmap);

            ImageLoader imageLoader = ImageLoader.getInstance(self);
            float density = self.getResources().getDisplayMetrics().density;
            // ThumbnailCallback normally stores the card bitmap before this runs; otherwise the
            // thumbnail is loaded from buildImageUrl at 90 x 56 dp.
            if (self.thumbnailBitmap == null) {
                imageLoader.loadWithResPlaceholder(self.buildImageUrl(), imageLogo, R.drawable.card_thumbnail_loading,
                        (int) (90.0f * density), (int) (56 * density), 2);
            } else {
                imageLogo.setImageBitmap(self.thumbnailBitmap);
            }

            tv_card_name.setText(self.cardName);
            tv_coupon_code.setText(code);
            tv_customer_name.setText(ContextUtils.getUsername(self));
            tvDate.setText(ContextUtils.formatDateTime(timestamp, self.getResources().getConfiguration().locale));
            // With storage permission the receipt is saved at once; when the system advises a
            // rationale only a settings snackbar appears and nothing is saved; otherwise the
            // receipt and code are kept and permission request 1247 is sent.
            if (self.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                ContextUtils.captureViewToGallery(self, self.contentView, receipt, self.getString(R.string.savereceipt), self.cardId,
                        "Saved an image for transaction " + code + "(used coupon)");
            } else {
                if (self.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    View parent = self.findViewById(R.id.content);
                    ContextUtils.showSettingsSnackbar(parent, "For save image please enable storage permission", self);
                } else {
                    self.pendingReceiptView = receipt;
                    self.pendingCode = code;

                    self.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1247);
                }
            }

            if (code != null)
                msg_cancel = String.format(msg, "<br>\n<p><b>CODE : </b><b>" + code + "</b></p>");
            else
                msg_cancel = String.format(msg, " ");
            msg_cancel = self.getResources().getString(R.string.done);
        } else {
            title = self.getResources().getString(R.string.activity_coupon_alert_use_coupon_fail_title);
            msg = self.getResources().getString(R.string.activity_coupon_alert_use_coupon_fail_msg);
            msg_cancel = self.getResources().getString(R.string.cancel);
        }

        AlertDialog.Builder builder2 = new AlertDialog.Builder(self);
        builder2.setCancelable(false);
        LayoutInflater mLayoutInflater = (LayoutInflater) self.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = mLayoutInflater.inflate(R.layout.dialog_custom_alert_layout, null);
        ImageView qrimage = (ImageView) view.findViewById(R.id.image_alert_qrcode);

        builder2.setView(view);
        // The dialog QR is drawn only when there is a transaction code.
        if (code != null) {
            qrimage.setImageBitmap(QrCodeGenerator.createQrBitmap(800, code));
        }

        self.infoDialog = builder2.create();
        // A transparent window background lets the custom layout's own shape show instead of the
        // default dialog frame.
        self.infoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Views inside the dialog are looked up after show(), once the dialog has installed the
        // custom view.
        self.infoDialog.show();
        TextView title1 = (TextView) self.infoDialog.findViewById(R.id.tv_were_success);
        title1.setText(self.getText(R.string.used_coupon_successfully));
        TextView code1 = (TextView) self.infoDialog.findViewById(R.id.tv_coupon_code_use);
        code1.setText("Code: "+code);
        Button done = (Button) self.infoDialog.findViewById(R.id.bt_done);
        done.setOnClickListener(new CouponMarkUsedClickListener(self, status));

        // Re-binds detailText from the activity layout after the dialog is built.
        self.detailText = (TextView) self.findViewById(R.id.item_coupon_detail);
    }

    /**
     * Starts CouponDetailTask with card_id and coupon_id, which is feedId, else sourceId, else "";
     * the activity is passed as the task's listener. Without a cardId no task starts, and a
     * non-silent call leaves the progress pane showing. Silent calls refresh in the background
     * without hiding the content.
     */
    protected final void requestUseCoupon(boolean silent) {
        if (!silent) {
            showProgress();
        }

        String couponID;
        if (feedId != null) couponID = feedId;
        else if (sourceId != null) couponID = sourceId;
        else couponID = "";
        Bundle bundle= new Bundle();
        if (cardId != null) {
            bundle.putString("card_id", cardId);
            bundle.putString("coupon_id", couponID);
            CouponDetailTask asyncTask =  new CouponDetailTask(this, this);
            if (taskFragment != null) taskFragment.startTask(bundle, asyncTask);
        }
    }

    /**
     * Draws a QR with otp "0"; outside the pass period the "couponotp" result later redraws the
     * coupon QR with the returned otp.
     */
    protected final void updateLiveQr() {
        if (inPassPeriod) {
            showQrCode(qrLiveImage, "0");
            qrLiveImage.setVisibility(View.VISIBLE);
        } else {
            showQrCode(qrCouponImage, "0");
            qrLiveImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
    }
    /**
     * Before a task runs, the current image drawable is turned into a bitmap: a BitmapDrawable's
     * own bitmap is used, otherwise it is drawn into a new ARGB bitmap of its intrinsic size, or
     * 1x1 when that size is unknown. The verifying dialog is shown only while verifying is set,
     * the screen is not finishing and no dialog is showing.
     */
    @Override
    public void onPreExecute() {
        if (itemFeedImage != null) {
            Drawable drawable = itemFeedImage.getDrawable();
            Bitmap mBitmap;
            if (drawable instanceof BitmapDrawable
                    && ((BitmapDrawable)drawable).getBitmap() != null) {
                mBitmap = ((BitmapDrawable)drawable).getBitmap();
            } else {
                if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
                    mBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
                } else {
                    mBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                }
                Canvas canvas = new Canvas(mBitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }

            if (!isFinishing() && verifying && (progressDialog == null || !progressDialog.isShowing())) {
                progressDialog = ProgressDialog.show(self, "",
                        getResources().getString(R.string.activity_coupon_progress_verifing_the_coupon));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports app activation to the Facebook SDK's AppEventsLogger with the app id from
        // resources on each resume.
        AppEventsLogger.activateApp(getApplication(), getString(R.string.facebook_adid));
    }

    @Override
    public void onProgressUpdate(Bundle progress){

    }

    @Override
    public void onAttatchAgain() {

    }

    @Override
    public void onAllFinished() {

    }

    @Override
    public void onCancelled() {
        // A cancelled task only closes the progress dialog; the progress pane is left as it is.
        dismisProgress();
    }

    /**
     * First stage of the receipt chain after a successful use: stores the card thumbnail, then
     * loads the coupon image from imageUrl into ReceiptImageCallback, which calls showUseResult.
     * The result dialog therefore appears only after both loads reach onResourceReady.
     */
    final class ThumbnailCallback extends SimpleTarget<Bitmap> {
        boolean status;
        String code;
        Context context;
        public ThumbnailCallback(Context context, boolean status, String code) {
            this.status = status;
            this.code = code;
            this.context = context;
        }

        @Override
        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
            thumbnailBitmap = resource;
            RequestOptions options = new RequestOptions().transform(RoundedCornersTransformation.getInstance(context));
            Glide.with(context).asBitmap().load(imageUrl)
                    .into(new ReceiptImageCallback(status, code));
        }
    }

    final class ReceiptImageCallback extends SimpleTarget<Bitmap> {
        boolean status;
        String code;

        public ReceiptImageCallback(boolean status, String code) {
            this.status = status;
            this.code = code;
        }

        @Override
        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
            showUseResult(CouponActivity.this, status, code, resource);
        }
    }

    /**
     * Dispatches on the bundle's "task" string: coupon details, add point ticket, coupon OTP,
     * coupon use (with or without QR) and private card subscription; other values are ignored.
     */
    @Override
    public void onPostExecute(Object result) {
        Bundle bundle = (Bundle)result;

        String task = bundle.getString("task");
        if (task.contentEquals("getcoupondetail")) {
            Boolean status = bundle.getBoolean("status");
            if (status) {
                // After a successful fetch feedId is settled again against the provider before the
                // details are redrawn with checkUse true, so a scanned code can now ask for
                // confirmation.
                if (findActiveFeed()) {
                    hideProgress();
                    dismisProgress();
                    refreshDetails(true);
                    showAllDetails();
                    String data = bundle.getString("data");
                    if (data != null) {
                        try {
                            // The usage history is parsed all at once; a missing key throws
                            // JSONException and no history is shown for that result.
                            JSONArray array = new JSONArray(data);
                            int len = array.length();
                            if (len > 0) {
                                ArrayList<UsageItem> list = new ArrayList<>(len);
                                for (int i = 0; i < len; i++) {
                                    UsageItem item = new UsageItem();
                                    JSONObject usageJson = array.getJSONObject(i);
                                    item.code = usageJson.getString("code");
                                    item.used = usageJson.getInt("used");
                                    item.received = usageJson.getInt("received");
                                    item.expired = usageJson.getInt("expired");
                                    item.status = usageJson.getString("status");
                                    item.usageStatus = usageJson.getString("usage_status");
                                    list.add(item);
                                }
                                showUsageHistory(list);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    ContextUtils.showCustomToast(this, "Not have this coupon");
                    dismisProgress();
                    hideProgress();
                    finish();
                }
            } else {
                dismisProgress();
                hideProgress();
                // For result code 252 the server's "MSG" text is shown and the screen closes.
                if (bundle.getInt("code")==252) {
                    String msg = bundle.getString("MSG");
                    ContextUtils.showCustomToast(this, msg);
                    finish();
                } else {
                    // Other failures fall back to any stored row; with none, the data views are
                    // hidden and the reconnect button is shown inside the reconnect pane.
                    boolean hasActive = findActiveFeed();
                    if (hasActive) {
                        hideProgress();
                        refreshDetails(true);
                        showAllDetails();
                    } else {
                        ContextUtils.showAlert(this, getString(R.string.MSG_NETWORK_ERROR));
                        progressMessage.setText(getString(R.string.loading));
                        dataLayout.setVisibility(View.GONE);
                        dataLayout1.setVisibility(View.GONE);
                        shadowImage.setVisibility(View.GONE);
                        itemFeedImage.setVisibility(View.GONE);
                        statusImage.setVisibility(View.GONE);
                        progressPane.setVisibility(View.GONE);
                        progressMessage.setVisibility(View.GONE);
                        reconnectButton.setVisibility(View.VISIBLE);
                        reconnectPane.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else if (task.contentEquals("addpointticket")) {
            // A successful ticket shows the new points and card name with a dialog that opens the
            // point list, marks the online cards as changed, asks for an expedited manual sync and
            // broadcasts the card-update action.
            Boolean status = bundle.getBoolean("status");
            if (status) {
                String cardID = bundle.getString("card_id");
                String card_name = loadCardName(cardID);

                String msg = getString(R.string.add_point_success_alert, bundle.get("new"), card_name);
                ContextUtils.showDialog(msg, this, new AddPointClickListener(cardID));

                //update notification card
                String CARD_UPDATED_ACTION = getString(R.string.action_update_card);
                getContentResolver().notifyChange(CardProvider.CARDS_ONLINE_URI, null);
                AccountManager manager = AccountManager.get(this);
                Account[] accounts = manager.getAccountsByType(getResources().getString(R.string.account_type));
                // Only the first account of the app's account type is synced.
                if (accounts.length > 0 ) {
                    Bundle syncSettings = new Bundle();
                    syncSettings.putBoolean(
                            ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                    syncSettings.putBoolean(
                            ContentResolver.SYNC_EXTRAS_MANUAL, true);

                    ContentResolver.requestSync(accounts[0], getResources().getString(R.string.account_authority), syncSettings);
                }
                Intent intent = new Intent();
                intent.setAction(CARD_UPDATED_ACTION);
                intent.addCategory(getString(R.string.account_authority));
                this.sendBroadcast(intent);
            } else {
                ContextUtils.showDialog(bundle.getString("msg"), this, this);
            }
        } else if (task.contentEquals("couponotp")) {
            dismisProgress();
            hideProgress();
            boolean status = bundle.getBoolean("status");
            if (status) {
                final String otp = bundle.getString("otp");
                if (!inPassPeriod) showQrCode(qrCouponImage, otp);
            }
        } else if (task.contentEquals("UseCoupon") || task.contentEquals("UseCouponNoQr")) {
            dismisProgress();
            hideProgress();

            verifying = false;

            boolean status = bundle.getBoolean("status");
            String msg = bundle.getString("msg");
            final String code = bundle.getString("transaction_id");
            int rcode = bundle.getInt("code");
            if (rcode == 200) {
                CouponInfo info = loadCouponInfo();
                if (--info.available <= 0) couponUsed = true;
                else couponUsed = false;
                // Any exception from the provider update is caught and ignored, so the receipt
                // flow still runs.
                try {
                    String where = "feed_id=?";
                    ContentValues cv = new ContentValues();
                    if (info.available <= 0) cv.put("status", "U");
                    cv.put("avaiable", info.available);
                    contentResolver.update(CardProvider.COUPON_FEEDS_URI, cv, where, new String[]{feedId});
                } catch (Exception ee){

                }
                // The chain only starts once loadImage has set imageUrl. The Glide signature uses
                // the Firebase Remote Config value "image_version", so changing that value skips
                // thumbnails cached under the old one.
                if (imageUrl != null) {
                    Long ttl = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getLong("image_version");
                    RequestOptions options = new RequestOptions().signature(new ObjectKey(ttl)).transform(new RoundedCornersTransformation(this));
                    Glide.with(this).asBitmap().apply(options).load(buildImageUrl())
                            .into(new ThumbnailCallback(this, status, code));
                }
                ContextUtils.sendAction(self, "updatecoupon");
                // A silent refresh updates counts and usage history behind the result dialog
                // without showing the progress pane.
                requestUseCoupon(true);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dismisProgress();
                hideProgress();

                if (msg == null) msg = getString(R.string.activity_coupon_alert_error_using_coupon);
                builder.setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.ok),
                                new DialogDismissClickListener());
                builder.create().show();
            }
        } else if (task.contentEquals("privatecardsub")) {
            String msg = bundle.getString("msg");
            int code = bundle.getInt("code");
            if (code == 200) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.ok),
                                new CouponClearDialogListener(this));
                builder.create().show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.ok),
                                new CouponCloseDialogListener(this));
                builder.create().show();
            }
        }
    }

    /**
     * Opens the point list of the ticket's card with FLAG_ACTIVITY_NO_HISTORY, so it is not kept
     * in the back stack, and closes this screen.
     */
    final class AddPointClickListener implements DialogInterface.OnClickListener {
        private String cardId;
        AddPointClickListener(String id) {
            cardId = id;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(self, PointList.class);
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("card_id", cardId);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The ids are saved only once feedId is known; onCreate restores them under the same keys
        // before it falls back to intent extras.
        if (feedId != null) {
            outState.putString("feedid", feedId);
            outState.putString("cardid", cardId);
            outState.putString("sourceid", sourceId);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        // The token decides between the sign-in screen and the coupon screen, unless the launch
        // data is a deep link of type "LI".
        String token = CardApi.findToken(this);
        boolean handled = false;

        launchIntent = getIntent();
        if (launchIntent != null) {
            Uri data = launchIntent.getData();
            if (data != null) {
                deepLinkUri = data;
                // "LI:" becomes "LI/" so that Uri parsing gives host "LI" and a path holding the
                // username for goToLogin.
                deepLinkUri = Uri.parse(deepLinkUri.toString().replace("LI:","LI/"));
                Log.d("mymy uri",deepLinkUri.toString());
                if (deepLinkUri.getHost().contentEquals("LI")) {
                    handled = true;
                    AccountManager manager = AccountManager.get(this);
                    Account[] accounts = manager.getAccountsByType(getResources().getString(R.string.account_type));
                    // With accounts present, a non-debug build opens the card list. In shop debug
                    // mode with a stored card id, Facebook login is logged out and every account
                    // removed before the web screen opens; without a stored card id the same
                    // removal leads to the login screen. With no accounts goToLogin runs directly.
                    if (accounts.length > 0) {
                        if (!ContextUtils.isShopDebug(this)) {
                            startActivity(new Intent(this, MycardsActivity.class));
                            finish();
                        } else if (ContextUtils.getCardId(this) != null) {
                            if (accounts.length > 0 ) {
                                LoginManager.getInstance().logOut();
                                for (int i=0; i<accounts.length; i++) {
                                    if (i == 0) {
                                        // Only the first removal carries a callback, so the next
                                        // screen opens once however many accounts there are.
                                        manager.removeAccount(accounts[i], this, new AccountManagerCallback<Bundle>() {
                                            @Override
                                            public void run(AccountManagerFuture<Bundle> future) {
                                                openWebActivity();
                                            }
                                        }, null);
                                    } else
                                        manager.removeAccount(accounts[i], this, null, null);
                                }
                            } else {
                                openWebActivity();
                            }
                        } else {
                            if (accounts.length > 0) {
                                LoginManager.getInstance().logOut();
                                for (int i = 0; i < accounts.length; i++) {
                                    if (i == 0) {
                                        manager.removeAccount(accounts[i], this, new AccountManagerCallback<Bundle>() {
                                            @Override
                                            public void run(AccountManagerFuture<Bundle> future) {
                                                goToLogin();
                                            }
                                        }, null);
                                    } else
                                        manager.removeAccount(accounts[i], this, null, null);
                                }
                            } else
                                goToLogin();
                        }
                    } else {
                        goToLogin();
                    }
                }
            }
        }

        if (!handled) {
            // Tokens null or shorter than five characters count as signed out and send the user to
            // the welcome screen.
            if (token == null || token.length() < 5) {
                ContextUtils.showCustomToast(this, "You are not signed in.");
                startActivity(new Intent(this, WelcomeActivity.class));
                finish();
            } else {
                contentResolver = getContentResolver();

                // Reusing the fragment found under "task" lets tasks started before a
                // configuration change keep reporting to the recreated activity.
                FragmentManager fm = getSupportFragmentManager();
                taskFragment = (BackgroundTaskFragment) fm.findFragmentByTag("task");
                if (taskFragment == null) {
                    taskFragment = new BackgroundTaskFragment();
                    fm.beginTransaction().add(taskFragment, "task").commit();
                }
                setContentView(R.layout.activity_coupon);
                Toolbar toolbar = (Toolbar) findViewById(R.id.mToolbar);
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                Log.d("init qr", "yoyo inint"+feedId);
                // Saved state is preferred over intent extras; a scanned or deep-link code is
                // parsed only when neither gives a feedId.
                if (feedId == null) {
                    if (savedInstanceState != null) {
                        feedId = savedInstanceState.getString("feedid");
                        sourceId = savedInstanceState.getString("sourceid");
                        cardId = savedInstanceState.getString("cardid");
                    } else {
                        Log.d("init qr", "yoyo inint2");
                        Intent intent = getIntent();
                        feedId = intent.getStringExtra("feedid");
                        sourceId = intent.getStringExtra("sourceid");
                        cardId = intent.getStringExtra("cardid");

                        if (feedId == null) {
                            Log.d("init qr", "yoyo inint3");
                            Uri data = intent.getData();
                            if (data != null) {
                                String default_scheme = getString(R.string.default_scheme);
                                String code = data.toString().replace("ldcd://", "");
                                if(code.startsWith(default_scheme)){
                                    code = code.replace(default_scheme, "").replace("://", "");
                                }
                                if(code.length()<= 1){
                                    if (ContextUtils.isShopDebug(this)) {
                                        openWebActivity();
                                    } else {
                                        startActivity(new Intent(getApplicationContext(), MycardsActivity.class));
                                        finish();
                                    }
                                } else {
                                    // The fixed prefix is added when missing so that index 1 of
                                    // the split is always the type tag. Example: "UC:c12:0042"
                                    // becomes prefix, "UC", "c12", "0042".
                                    if(!code.contains("ybatqbpneq")) code = "ybatqbpneq:"+code;
                                    Log.d("init qr", "yoyo inint31:"+code);
                                    String[] split = code.split(":");
                                    Log.d("init qr", "yoyo inint4:"+split[1]);
                                    // "UC" opens a coupon: source from index 3 as an integer, card
                                    // id "OL" plus the integer after the first character of index
                                    // 2, so "c12" gives "OL12". The screen then stays and loads
                                    // the coupon below.
                                    if (split[1].equals("UC")) {
                                        Log.d("init qr", "yoyo inint40");
                                        sourceId = String.valueOf(Integer.valueOf(split[3]));
                                        int cid = Integer.valueOf(split[2].substring(1));
                                        cardId = "OL"+cid;
                                    } else if (split[1].equals("TK")) {
                                        String serial = split[2];
                                        AddPointTicketTask task = new AddPointTicketTask(this, this);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("serial", serial);
                                        bundle.putString("cardId", null);
                                        if (taskFragment != null) taskFragment.startTask(bundle, task);
                                    } else if(split[1].equals("MC")){
                                        Log.d("init qr", "yoyo inint41");
                                        int cid = Integer.valueOf(split[2].substring(1));
                                        Intent infoIntent = new Intent(this, InformationActivity.class);
                                        infoIntent.putExtra("cardid", "OL" + cid);
                                        infoIntent.putExtra("flag", false);
                                        infoIntent.putExtra("fromurl_arg", true);
                                        startActivity(infoIntent);
                                        finish();
                                    } else if(split[1].equals("PC")){
                                        Log.d("init qr", "yoyo inint42");
                                        String cardID = "OL" + Integer.valueOf(split[2].substring(1));
                                        String otp = split[5];

                                        PrivateCardSubTask task = new PrivateCardSubTask(this, this);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("CardID", cardID);
                                        bundle.putString("otp", otp);

                                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putString("cardid", cardID);
                                        editor.commit();

                                        if (taskFragment != null) taskFragment.startTask(bundle, task);
                                    }

                                    else if(split[1].equals("UD")){
                                        CreditsActivity.active = true;
                                        Log.d("init qr", "yoyo inint43");
                                        int cid = Integer.valueOf(split[2].substring(1));
                                        String cardID = "OL" + cid;
                                        String detailId = split[3];
                                        Intent webIntent = new Intent(this, WebActivity.class);
                                        webIntent.putExtra("extra.id", cardID.replace("OL",""));
                                        webIntent.putExtra("extra.view", 6);
                                        webIntent.putExtra("extra.detail_id", detailId);
                                        if (WebActivity.instance != null) WebActivity.instance.loadCard(6, cardID.replace("OL", ""), detailId);
                                        startActivity(webIntent);
                                        finish();
                                    }
                                    else if(split[1].equals("SO")){
                                        String source = String.valueOf(Integer.valueOf(split[2].substring(1)));
                                        String detailId = split[3];
                                        Intent webIntent = new Intent(this, WebActivity.class);
                                        webIntent.putExtra("extra.id", source);
                                        webIntent.putExtra("extra.view", 3);
                                        webIntent.putExtra("extra.detail_id", detailId);
                                        if (WebActivity.instance != null) WebActivity.instance.loadCard(3, source, detailId);
                                        startActivity(webIntent);
                                        finish();
                                    }
                                }
                            }
                        }
                    }
                }

                // Read from the intent once; refreshDetails consumes it.
                if (showUsage == null) {
                    Log.d("mymy inittial showusate", "yoyot");
                    this.showUsage = getIntent().getStringExtra("showusage");
                }
                contentView = findViewById(R.id.content);
                progressPane = findViewById(R.id.activity_coupon_progress);
                progressMessage = (TextView)findViewById(R.id.activity_coupon_msg);

                dataLayout = findViewById(R.id.coupon_data_layout);
                dataLayout1 = findViewById(R.id.coupon_data_layout1);

                usableDate = (TextView)findViewById(R.id.usable_date);
                usableDateLabel = (TextView)findViewById(R.id.usable_date_label);
                limitText = (TextView)findViewById(R.id.limit);

                reconnectPane = findViewById(R.id.reconnect_pane);
                reconnectButton = (Button)findViewById(R.id.activity_coupon_reconnect);
                // The reconnect button is shown by onPostExecute when a fetch failed and no stored
                // row exists.
                reconnectButton.setOnClickListener(new CouponRefreshClickListener(this));

                itemFeedImage = (ImageView)findViewById(R.id.item_feed_image);
                statusImage = (ImageView)findViewById(R.id.iv_coupon_status);

                shadowImage = (ImageView)findViewById(R.id.item_coupon_shadow);

                validDateText = (TextView)findViewById(R.id.item_feed_validdate);
                totalText = (TextView)findViewById(R.id.item_total_text);
                availableText = (TextView)findViewById(R.id.item_available_text);
                availableLabel = (TextView)findViewById(R.id.tv_available_label);
                couponCountText = (TextView)findViewById(R.id.coupon_count);
                receivedLabel = (TextView)findViewById(R.id.tv_received_label);
                expireText = (TextView)findViewById(R.id.item_feed_expire);
                expiredLabel = (TextView)findViewById(R.id.tv_expired_label);

                durationText = (TextView)findViewById(R.id.item_feed_duration);
                durationLabel = (TextView)findViewById(R.id.tv_duration_label);
                durationBlock = findViewById(R.id.tv_duration_block);

                usageList = (RecyclerView) findViewById(R.id.list_usage_history);
                usageTitle = (TextView) findViewById(R.id.usage_title);
                detailText = (TextView)findViewById(R.id.item_coupon_detail);
                verifyButton = (Button)findViewById(R.id.item_feed_button_verify);
                liveButton = findViewById(R.id.item_feed_button_live);
                qrCouponImage = findViewById(R.id.qr_coupon);
                qrLiveImage = findViewById(R.id.qr_live);
                livePassText = findViewById(R.id.live_pass);

                // Like findActiveFeed but checking feedId before sourceId and without the
                // newest-row fallback. A usable stored row is drawn at once and refreshed
                // silently; otherwise the progress pane shows until the first fetch returns.
                boolean hasActive = false;
                Cursor cursor = null;
                if (feedId != null) {
                    cursor = contentResolver.query(CardProvider.COUPON_FEEDS_URI, new String[]{
                                    "feed_id",
                                    "expired", "status" },
                            "feed_id like ? ",
                            new String[]{feedId}, null);
                } else if (sourceId != null) {
                    cursor = contentResolver.query(CardProvider.COUPON_FEEDS_URI, new String[]{
                                    "feed_id",
                                    "expired", "status" },
                            "source_id like ? ",
                            new String[]{sourceId}, null);
                }

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        if (feedId == null) {
                            long expired = cursor.getLong(cursor.getColumnIndex("expired"));
                            String status = cursor.getString(cursor.getColumnIndex("status"));
                            if (!isExpired(expired) && status.contentEquals("A")) {
                                feedId = cursor.getString(cursor.getColumnIndex("feed_id"));
                                hasActive = true;
                                break;
                            }
                        } else {
                            hasActive = true;
                            break;
                        }
                    }
                }
                if (cursor != null) cursor.close();

                if (hasActive) {
                    getSupportActionBar().setTitle(R.string.coupon_name);
                    refreshDetails(false);
                    requestUseCoupon(true);
                } else requestUseCoupon(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling stops onFinish from starting a detail request for a destroyed activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    /**
     * Opens the web screen at view 0 for the card id stored by ContextUtils with "OL" removed,
     * then closes this screen.
     */
    public final void openWebActivity() {
        String cardId = ContextUtils.getCardId(this);
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("extra.id", cardId.replace("OL",""));
        intent.putExtra("extra.view", 0);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Same exit transition as back navigation.
            overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
        }
        return super.onOptionsItemSelected(item);
    }

    public final void dismisProgress() {
        // Skipped while finishing. IllegalArgumentException is caught because dismissing a dialog
        // whose window is no longer attached throws it.
        if (!isFinishing() && progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks the screen as verifying a coupon use and shows the "verifying the coupon" progress
     * dialog; the use result (task "UseCoupon"/"UseCouponNoQr") clears the flag and dismisses it.
     */
    static void showProgressDialog(CouponActivity activity) {
        activity.verifying = true;
        // The verifying flag is set even when no new dialog is created, so onPreExecute and the
        // use result still see it.
        if (!activity.isFinishing() && (progressDialog == null || !progressDialog.isShowing())) {
            progressDialog = ProgressDialog.show(activity, "",
                    activity.getResources().getString(R.string.activity_coupon_progress_verifing_the_coupon));
        }
    }

    /**
     * Closes the coupon screen once a successful use has been acknowledged in the result dialog.
     */
    static void closeAfterUse(CouponActivity activity) {
        activity.finish();
        activity.overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                String address = extras.getString("result");
                if (address.startsWith("ldcd://ybatqbpneq:UC") && address.split(":").length > 4) {
                    String qrid = address.replace("ldcd://", "");
                    String source = String.valueOf(Integer.valueOf(qrid.split(":")[3]));

                    if (source.contentEquals(sourceId)) {
                        confirmUse(1, qrid);
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.activity_coupon_alert_incorrect_coupon), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.activity_coupon_alert_incorrect_coupon), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only answers request 1247: a grant saves the receipt kept by showUseResult, a denial
        // shows a toast.
        if (requestCode == 1247 && grantResults != null && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ContextUtils.captureViewToGallery(this, contentView, pendingReceiptView, getString(R.string.savereceipt), cardId,
                        "Saved an image for transaction " + pendingCode + "(used coupon)");
            } else {
                ContextUtils.showCustomToast(this, "For save image please enable storage permission");
            }
        }
    }
}
