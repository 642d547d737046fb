/*
 * Shows a card full screen with its image, the holder's name, the card's date range and a QR code
 * that is renewed while the activity is visible. onCreate reads the card id, loads dates from the
 * cards provider, draws a basic QR code, and loads the image from a URL built from the
 * online-cards provider. It then greys out an expired online card and calls requestQrUpdate. Each
 * update runs GetOtpTask through the tagged BackgroundTaskFragment; onPostExecute draws the
 * returned code, stamps qrImage's tag with the current time and schedules the next request ten
 * seconds later. onPause cancels the timer and onResume restarts the cycle, while the tag
 * (milliseconds, 0 for the basic code) tells requestQrUpdate how old the shown code is.
 */
package com.synera.cards.client;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.synera.cards.client.providers.CardProvider;

import app.config.ApiConfig;
import app.util.QrCodeGenerator;
import app.task.BaseTask;
import app.task.GetOtpTask;
import app.ui.BackgroundTaskFragment;
import app.util.CardApi;
import app.util.ContextUtils;
import app.util.ImageLoader;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class OnlineCardImageActivity extends FragmentActivity implements BaseTask.TaskListener {
    private ImageView           cardView;
    private TextView            usernameText;
    private TextView            dateText;
    private String              cardId;
    private TextView            qrIndicator;
    private ImageView           qrImage;
    /**
     * Keeps at most one pending refresh: scheduleRefresh cancels the previous timer before making
     * a new one, and onPause cancels and clears it.
     */
    private Timer               refreshTimer;
    /**
     * Set by onPause so onResume knows it must restart the cycle; it is false on first start, so
     * onResume does not repeat the request already made in onCreate.
     */
    private boolean             refreshStopped;
    private ColorMatrixColorFilter  grayFilter;
    View                        roteView;


    private BackgroundTaskFragment  taskFragment;

    /**
     * A 4x5 color matrix whose first three rows are identical, so red, green and blue each get the
     * same weighted sum and the image turns gray; the last row leaves alpha unchanged.
     */
    float[] grayMatrix = {
            0.3f,0.3f,0.33f,0,0,
            0.3f,0.3f,0.33f,0,0,
            0.3f,0.3f,0.33f,0,0,
            0,0,0,1,0
    };

    public OnlineCardImageActivity() {
        grayFilter = new ColorMatrixColorFilter(grayMatrix);
    }

    private void scheduleRefresh() {
        if (refreshTimer != null)
            refreshTimer.cancel();
        refreshTimer = new Timer();
        // The task runs once, 10 s after scheduling, on the Timer's own thread rather than the UI
        // thread.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestQrUpdate();
            }
        } , 10*1000);
    }

    private void requestQrUpdate() {
        GetOtpTask task = new GetOtpTask(this, this);
        Bundle args = new Bundle();
        args.putString("CardID", cardId);

        // Both this value and the image tag are milliseconds. A code stamped at 100000 and checked
        // at 131000 gives 100000 < 101000, so the basic code is drawn again while a new OTP is
        // requested. A tag of 0 always passes the test, so the basic code is redrawn on every
        // request until a fresh OTP arrives.
        long tag = System.currentTimeMillis();
        if (qrImage != null) {
            if ((long)qrImage.getTag() < tag - 30*1000) {
                // show basic qr code
                showQrCode();
            }
            // The request is made only while qrImage exists, with the card id passed under
            // "CardID".
            if (taskFragment != null)
                taskFragment.startTask(args, task);
        }
    }

    private void loadCardDetails() {
        String userName = ContextUtils.getUsername(this);
        usernameText.setText(userName);

        // listen for layout of the rote view
        if (roteView != null)
            roteView.getViewTreeObserver().addOnGlobalLayoutListener(new CardImageLayoutListener(this));

        // load card detail
        CardDates cardDates = null;

        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = null;

        // The assignment inside the condition lets one test cover a null card id, a null cursor
        // and an empty result; only the first row is read.
        if (cardId != null &&
                (cursor = contentResolver.query(CardProvider.CARDS_URI,
                        new String[]{
                                "created",
                                "expire_date",
                                "sscreated"
                        },
                        "card_id like ? ",
                        new String[]{cardId},
                        null)) != null
                && cursor.getCount() > 0) {
            cursor.moveToFirst();

            cardDates = new CardDates();

            // set created/expire date
            int created = cursor.getInt(cursor.getColumnIndex("created"));
            // A non-zero sscreated value replaces created, so it wins whenever both are set.
            int ssCreated = cursor.getInt(cursor.getColumnIndex("sscreated"));
            if (ssCreated != 0)
                created = ssCreated;
            int expire = cursor.getInt(cursor.getColumnIndex("expire_date"));
            cardDates.createdTime = created;
            cardDates.expireTime = expire;
        }
        // Closed here whether or not a row was found.
        if (cursor != null)
            cursor.close();

        // Expire values of 0 or 1 count as no date range, so the date line is hidden; onCreate
        // uses the same > 1 test when checking expiry.
        if (cardDates == null || cardDates.expireTime <= 1) {
            dateText.setVisibility(View.GONE);
        }
        else {
            int createSec = cardDates.createdTime;
            java.util.Locale locale = getResources().getConfiguration().locale;
            // Stored times are seconds, and multiplying by 1000L makes the product a long, so
            // 2,000,000,000 s becomes 2,000,000,000,000 ms instead of overflowing an int.
            String created = new SimpleDateFormat("dd/MM/yyyy", locale).format(new Date(createSec * 1000L));
            int expireSec = cardDates.expireTime;
            locale = getResources().getConfiguration().locale;
            String expire = new SimpleDateFormat("dd/MM/yyyy", locale).format(new Date(expireSec * 1000L));
            dateText.setText(created + " - " + expire);
            dateText.setVisibility(View.VISIBLE);
        }
    }

    private void showQrCode() {
        // show basic qr code
        try {
            // construct display code
            String otp = String.format(Locale.ENGLISH, "c0:%s:%s:%s",
                    QrCodeGenerator.getUserCodes(OnlineCardImageActivity.this)[0],
                    CardApi.getDeviceUuid(OnlineCardImageActivity.this),
                    cardId.replace("OL", ""));
            // generate qr
            Bitmap qr = QrCodeGenerator.encodeToBitmap(800, otp);
            qrImage.setImageBitmap(qr);
            // Tag 0 marks the basic code, so requestQrUpdate treats it as stale until an OTP
            // response stamps a real time.
            qrImage.setTag(0L);
            qrIndicator.setBackgroundColor(Color.rgb(255, 70, 70));
            qrIndicator.setText("");
            qrIndicator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 5f);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_imagefull);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        int orientation = this.getResources().getConfiguration().orientation;
        // Locks the activity to the orientation it was created in, so the screen does not turn
        // with the device afterwards.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A saved id wins over the intent extra; onSaveInstanceState writes it under the same
        // "cardid" key.
        if (savedInstanceState != null)
            cardId = savedInstanceState.getString("cardid");

        else {
            Intent intent = getIntent();
            cardId = intent.getStringExtra("cardid");
        }

        // add background task fragment
        FragmentManager fm = getSupportFragmentManager();
        taskFragment = (BackgroundTaskFragment) fm.findFragmentByTag("task");
        if (taskFragment == null) {
            taskFragment = new BackgroundTaskFragment();
            fm.beginTransaction().add(taskFragment, "task").commit();
        }

        cardView = (ImageView) findViewById(R.id.card);

        usernameText = (TextView) findViewById(R.id.card_full_detail_username_text);
        dateText = (TextView) findViewById(R.id.card_full_detail_date_text);
        qrIndicator = (TextView) findViewById(R.id.card_full_qr_indicator);
        roteView = findViewById(R.id.text_rote);
        qrIndicator.setText("");
        qrIndicator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 5f);
        qrImage = (ImageView) findViewById(R.id.card_full_qr);
        // The initial tag of 0 makes the first requestQrUpdate call treat the code as stale.
        qrImage.setTag(0L);

        cardView.setOnClickListener(new OnlineCardImageCloseListener(this));

        Typeface chakra = Typeface.createFromAsset(getAssets(), "chakrapetch.ttf");
        usernameText.setTypeface(chakra);
        dateText.setTypeface(chakra);

        loadCardDetails();

        // show basic qr code
        showQrCode();

        ImageLoader loader = ImageLoader.getInstance(this);

        // request full image size
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Image size bucket from screen density: above 2.0 gives 3, above 1.0 gives 2, otherwise
        // 1; density 2.0 gives 2 and 2.75 gives 3.
        int size = 1;
        if (metrics.density > 2.0)
            size = 3;
        else if (metrics.density > 1.0)
            size = 2;

        String url;
        Cursor cursor = null;
        if (cardId != null && !cardId.isEmpty())
            cursor = getContentResolver().query(CardProvider.CARDS_ONLINE_URI,
                    new String[] {
                        "image",
                        "img_updated",
                        "level",
                        "level_id" },
                    "_id like ?",
                    new String[]{cardId},
                    null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Column 0 is the image path; any "crop" in it becomes "full" so the full image is
            // requested.
            String path = cursor.getString(0)
                    .replace("full", "full")
                    .replace("crop", "full");
            // The URL is the base URL, the image path, the size bucket, then img_updated; the
            // level query uses the level_id column and is added only when level is non-empty.
            url = ApiConfig.baseUrl + path + "/" + size + "/" + cursor.getString(1);
            String level = cursor.getString(2);
            String levelId = cursor.getString(3);
            if (level != null && !level.isEmpty())
                url += "?level=" + levelId;
        }
        else
            url = ApiConfig.baseUrl + "client/getcardimg/" + cardId.replace("OL", "") + "/full";

        if (cursor != null)
            cursor.close();
        loader.loadImageFull(url, cardView, null, 0, 0, 1, roteView != null);

        boolean expired = false;
        long expire;
        // Seconds, matching the stored expire_date, so the two compare directly.
        long now = System.currentTimeMillis() / 1000L;
        // if online card, check expire date
        if (cardId.startsWith("OL")) {
            // Only the first matching row is used, through the limit in the sort clause.
            Cursor cursor2 = getContentResolver().query(CardProvider.CARDS_URI,
                    new String[]{"expire_date"},
                    "card_id LIKE ?",
                    new String[]{cardId},
                    "card_id asc limit 1");
            expire = 0L;
            if (cursor2.moveToNext())
                expire = cursor2.getLong(0);

            // An expire value of 0 or 1 means no expiry, as in loadCardDetails; expire
            // 1,600,000,000 with now 1,700,000,000 marks the card expired.
            if (cardId.startsWith("OL") && expire > 1 && expire < now)
                expired = true;
        }

        // An expired card is drawn through the gray filter built in the constructor.
        if (expired)
            cardView.setColorFilter(grayFilter);

        // Starts the OTP cycle; the basic code drawn above stays until the first response.
        requestQrUpdate();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // save card id
        if (cardId != null)
            outState.putString("cardid", cardId);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        refreshStopped = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restart the refresh cycle stopped in onPause.
        if (refreshStopped) {
            refreshStopped = false;
            requestQrUpdate();
        }
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onProgressUpdate(Bundle progress) {
    }

    @Override
    public void onPostExecute(Object result) {
        Bundle response = (Bundle) result;
        // The "task" string tells which request answered: "onlinedescription" reloads the card
        // details and "otp" updates the QR code.
        String task = response.getString("task");
        if (task != null && task.contentEquals("onlinedescription")) {
           if (response.getBoolean("status")) {
               // reload data
               loadCardDetails();
            }
        }
        else if (task.contentEquals("otp")) {
            if (response.getBoolean("status")) {
                // get code
                String displayCode = response.getString("displaycode");
                String originalCode = response.getString("verifycode");
                String otp = response.getString("otp");
                String code;
                // The c1 code is built when an OTP came back, or when no display code came back;
                // otherwise the server's display code is drawn as it is. The c1 fields are the
                // user code, device UUID, card id without "OL", the verify code and the OTP.
                if (otp != null && !otp.isEmpty() || displayCode == null || displayCode.isEmpty())
                    code = String.format(Locale.ENGLISH, "c1:%s:%s:%s:%s:%s",
                            QrCodeGenerator.getUserCodes(OnlineCardImageActivity.this)[0],
                            CardApi.getDeviceUuid(OnlineCardImageActivity.this),
                            cardId.replace("OL", ""),
                            originalCode, otp);
                else
                    code = displayCode;
                boolean empty = code == null || code.isEmpty();
                if (!empty)
                    qrIndicator.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.color_code_text, null));
                else {
                    code = QrCodeGenerator.getUserCodes(this)[0];
                    qrIndicator.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.color_code_no, null));

                }

                // set QR
                Bitmap qr = QrCodeGenerator.encodeToBitmap(800, code);
                qrImage.setImageBitmap(qr);
                qrIndicator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
                // Indicator text is the display code when no OTP came back, otherwise the first
                // user code padded to eight digits, so 4721 becomes 00004721.
                String text = "";
                if (otp == null || otp.isEmpty())
                    text = displayCode;
                else {
                    text = String.format("%08d", Integer.valueOf(QrCodeGenerator.getUserCodes(OnlineCardImageActivity.this)[0]));
                }
                qrIndicator.setText(text);

                // Stamps the time of this fresh code so requestQrUpdate can tell when it is over
                // 30 s old, then queues the next request in 10 s.
                qrImage.setTag(System.currentTimeMillis());
                scheduleRefresh();
            }
            // Runs when the request fails, so polling continues every 10 s. The stamp of the
            // last fresh code is kept, so the 30 s fallback still applies.
            else
                scheduleRefresh();
        }
    }

    @Override
    public void onAllFinished() {

    }

    @Override
    public void onAttatchAgain() {

    }

    /**
     * Holds the dates read in loadCardDetails, both in seconds since the epoch.
     */
    final class CardDates {
        int createdTime;
        int expireTime;
    }
}
