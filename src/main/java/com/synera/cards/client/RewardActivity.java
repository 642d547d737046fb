/*
 * Shows the rewards of one card (itemId) and redeems them against the user's points. A ValueLoader
 * under id 1100 fills a RewardAdapter, and a spinner switches its filter. Four view states (empty,
 * list, loading, error) each set the same six views. confirmRedeem checks the cost against
 * userPoints and keeps a RewardLoader, which acts both as loader callbacks for a SubmitLoader and
 * as a Glide target. On success it fetches the card image and then shows the receipt through
 * showRedeemResult. If the server answer carries addin, it opens a code-entry dialog instead.
 * Saving the receipt needs storage permission, so the view and code are kept until the permission
 * result arrives.
 */
package com.synera.cards.client;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.adapter.RewardAdapter;
import app.adapter.RewardFilterSpinnerAdapter;
import app.listeners.CreditCodeWatcher;
import app.listeners.MaskTextWatcher;
import app.loaders.SubmitLoader;
import app.loaders.ValueLoader;
import app.util.ContextUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import app.util.QrCodeGenerator;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import app.config.ApiConfig;
import com.synera.cards.client.models.Rewards;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.RoundedCornersTransformation;
import com.synera.cards.client.view.ToolAppActivity;
import com.santalu.widget.MaskEditText;

import java.util.ArrayList;

/**
 * Uses raw LoaderCallbacks, so onLoadFinished casts its data. It also serves as the RewardHost
 * handed to RewardAdapter.
 */
public class RewardActivity extends ToolAppActivity
        implements LoaderManager.LoaderCallbacks, View.OnClickListener, RewardAdapter.RewardHost {
    /**
     * Card id. It is used as the LIKE argument in both provider queries, passed to ValueLoader and
     * kept in saved state.
     */
    public String itemId;
    /**
     * These inputs, together with thaiIdInput and creditPassIcon, live in creditView, not in the
     * activity layout.
     */
    EditText creditFirst;
    EditText creditSecond;
    EditText creditThird;
    ImageView creditPassIcon;
    MaskEditText thaiIdInput;
    /**
     * Set by RewardLoader.onResourceReady just before showRedeemResult reads it for the receipt's
     * card image.
     */
    Bitmap rewardBitmap;
    AlertDialog redeemDialog;
    AlertDialog addinDialog = null;
    /**
     * Replaced on each confirmRedeem, so it holds the most recently confirmed redemption.
     */
    RewardLoader rewardLoader;
    ProgressDialog progressDialog;
    /**
     * Inflated once in onCreate and reused by every addin dialog.
     */
    View creditView;
    private RewardAdapter rewardAdapter;
    private ListView rewardList;
    /**
     * Set before each initLoader or restartLoader. Only the first onLoadFinished afterwards
     * updates the views.
     */
    private boolean loading = false;
    /**
     * receiptView holds the unattached receipt layout while storage permission is being requested.
     */
    private View contentView, receiptView;
    private ProgressBar progressBar;
    private TextView messageText;
    private Button reconnectButton;
    private TextView noContentText;
    private ImageView noContentImage;
    /**
     * Redemption code kept alongside receiptView for the gallery caption after permission is
     * granted.
     */
    private String pendingCode;

    /**
     * Taken from the intent or saved state, defaulting to 0. Every reward cost is compared against
     * it in confirmRedeem.
     */
    private int userPoints = 0;
    /**
     * Reads has_self_redeem from the first card row matching itemId. It returns true only for the
     * value 1, and false when the cursor is null or has no rows. The finally block closes the
     * cursor even though the loop returns on its first pass.
     */
    private boolean hasSelfRedeem() {
        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(CardProvider.CARDS_URI, new String[]{"has_self_redeem"},
                "card_id LIKE ?", new String[]{itemId}, "card_id asc limit 1");
        if (cursor != null)
            try {
                while (cursor.moveToNext()) {
                    int val = cursor.getInt(0);
                    return val == 1;
                }
            } finally {
                cursor.close();
            }
        return false;
    }

    /**
     * Each state helper sets all six views, so switching states never leaves a view from the
     * previous state visible.
     */
    private void showEmpty() {
        noContentImage.setVisibility(View.VISIBLE);
        noContentText.setVisibility(View.VISIBLE);
        noContentImage.setImageResource(R.drawable.reward_empty);
        rewardList.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        messageText.setVisibility(View.GONE);
        reconnectButton.setVisibility(View.GONE);
    }

    private void showList() {
        noContentImage.setVisibility(View.GONE);
        noContentText.setVisibility(View.GONE);
        rewardList.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        messageText.setVisibility(View.GONE);
        reconnectButton.setVisibility(View.GONE);
    }

    private void showLoading() {
        noContentImage.setVisibility(View.GONE);
        noContentText.setVisibility(View.GONE);
        rewardList.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        messageText.setVisibility(View.GONE);
        reconnectButton.setVisibility(View.GONE);
    }

    /**
     * Builds the card image URL as imageBaseUrl + thumb_id + "/" + density + "/" + img_update,
     * read from the first card row matching itemId. The density is truncated by the int cast. For
     * example, thumb t1, density 2.75, update 5 and level 2 give base + t1/2/5?level=2. With no
     * row, the three values stay null and are appended as the text null.
     */
    static String buildImageUrl(RewardActivity rewardActivity) {

        float density = rewardActivity.getResources().getDisplayMetrics().density;
        Cursor cursor = rewardActivity.getContentResolver().query(CardProvider.CARDS_URI, new String[]{
                        "level_id", "img_update", "name",
                        "status", "card_type", "thumb_id",
                        "unread_feeds", "card_id", "card_description",
                        "pin", "created", "expire_date",
                        "nears"},

                "card_id like ?", new String[]{rewardActivity.itemId}, null);

        String level = null;
        String thumbId = null;
        String imgUpdate = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                level = cursor.getString(cursor.getColumnIndex("level_id"));
                thumbId = cursor.getString(cursor.getColumnIndex("thumb_id"));
                imgUpdate = cursor.getString(cursor.getColumnIndex("img_update"));
            }
            cursor.close();
        }
        StringBuilder builder = new StringBuilder();
        builder.append(ApiConfig.imageBaseUrl).append(thumbId)
                .append("/").append((int) density).append("/").append(imgUpdate);
        String url = builder.toString();
        // The level parameter is added only for a non-empty level other than "0".
        if (level != null && !level.isEmpty() && !level.contentEquals("0")) {
            url = url + "?level=" + level;
        }
        return url;
    }

    /**
     * On success, it broadcasts the updatepoint action and fills an unattached receipt layout with
     * QR code, names, user and time. It saves that layout to the gallery, or asks for permission
     * first. In both cases it then shows a non-cancelable custom dialog with the points and code.
     * On failure only that dialog is shown.
     */
    static void showRedeemResult(RewardActivity rewardActivity, int point, boolean status,
                                 String code, Drawable rewardImage, String rewardName,
                                 String cardName, String rewardDesc) {
        // Seconds since the epoch, passed to formatDateTime for the receipt date.
        int timeStamp = (int) (System.currentTimeMillis() / 1000);

        String title;
        String msg;
        if (status) {
            title = rewardActivity.getResources().getString(R.string.activity_coupon_alert_use_point_successful_title);
            msg = rewardActivity.getResources().getString(R.string.activity_coupon_alert_use_point_successful_msg);
            ContextUtils.sendAction(rewardActivity, "updatepoint");

            // Inflated without a parent and never attached; it only serves as the content captured
            // into the gallery image.
            View view = LayoutInflater.from(rewardActivity).inflate(R.layout.reward_used, null);

            ImageView thumbView = view.findViewById(R.id.img_reward);
            thumbView.setImageDrawable(rewardImage);
            ImageView cardThumbView = view.findViewById(R.id.img_card);
            TextView rewardNameView = view.findViewById(R.id.reward_name);
            TextView usePointValue = view.findViewById(R.id.tv_use_coupon_success);
            TextView cardNameView = view.findViewById(R.id.card_name);
            TextView codeView = view.findViewById(R.id.reward_code);
            TextView userNameView = view.findViewById(R.id.reward_username);
            TextView date = view.findViewById(R.id.coupon_date);
            TextView description = view.findViewById(R.id.tv_description_detail);
            description.setText(rewardDesc);
            usePointValue.setText(String.format(rewardActivity.getString(R.string.used_reward_successfully), point));
            ImageView image = view.findViewById(R.id.img_qrcode);
            Bitmap bitmap = QrCodeGenerator.generate(800, code + "");
            image.setImageBitmap(bitmap);
            if (rewardActivity.rewardBitmap != null) {
                cardThumbView.setImageBitmap(rewardActivity.rewardBitmap);
                Log.d("cardimage ", cardThumbView.getWidth() + ";" + cardThumbView.getHeight());
            }

            rewardNameView.setText(rewardName);
            cardNameView.setText(cardName);
            codeView.setText(code);
            userNameView.setText(ContextUtils.getUsername(rewardActivity));
            date.setText(ContextUtils.formatDateTime(timeStamp, rewardActivity.getResources().getConfiguration().locale));

            // There are three outcomes. If permission was denied with a rationale, a snackbar
            // offers the settings. If it was never asked, the view and code are stored and request
            // 1247 is sent, which onRequestPermissionsResult matches. If it is already granted,
            // the receipt is captured now.
            if (rewardActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (rewardActivity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ContextUtils.showSettingsSnackbar(rewardActivity.findViewById(R.id.content),
                            "For save image please enable storage permission", rewardActivity);
                } else {
                    rewardActivity.receiptView = view;
                    rewardActivity.pendingCode = code;
                    rewardActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1247);
                }
            } else {
                ContextUtils.captureViewToGallery(rewardActivity, rewardActivity.contentView, view, rewardActivity.getString(R.string.savereceipt),
                        rewardActivity.itemId, "Saved an image for transaction " + code + "(used points)");
            }

            msg = String.format(msg, code != null ? "<br>\n<p><b>Code: </b><b>" + code + "<b></p>" : " ");

            rewardActivity.getResources().getString(R.string.done);

        } else {
            title = rewardActivity.getResources().getString(R.string.activity_coupon_alert_use_coupon_fail_title);
            msg = rewardActivity.getResources().getString(R.string.activity_coupon_alert_use_coupon_fail_msg);
            rewardActivity.getResources().getString(R.string.cancel);
        }

        AlertDialog.Builder builderAlert =
                new AlertDialog.Builder(rewardActivity);
        // Back and outside taps cannot close the dialog, so only the done button ends it.
        builderAlert.setCancelable(false);
        //dialog_custom_alert
        LayoutInflater customAlertInflater = (LayoutInflater) rewardActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customAlertLayout = customAlertInflater.inflate(R.layout.dialog_custom_alert_layout, null);
        ImageView qrImage = customAlertLayout.findViewById(R.id.image_alert_qrcode);
        builderAlert.setView(customAlertLayout);
        // The dialog's QR image stays empty when no code came back.
        if (code != null) {
            Bitmap bitmap = QrCodeGenerator.generate(800, code);
            qrImage.setImageBitmap(bitmap);
        }

        rewardActivity.redeemDialog = builderAlert.create();
        // A transparent window background lets the custom layout's own shape show.
        rewardActivity.redeemDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        rewardActivity.redeemDialog.show();

        // These lookups come after show(), which is when the dialog installs its layout.
        TextView pointUse = (TextView) (rewardActivity.redeemDialog.findViewById(R.id.tv_were_success));
        pointUse.setText(String.format(rewardActivity.getText(R.string.used_point_successfully).toString(), point));

        TextView tvCouponCode = (TextView) (rewardActivity.redeemDialog.findViewById(R.id.tv_coupon_code_use));
        tvCouponCode.setText("Code: " + code);

        Button doneButton = (Button) (rewardActivity.redeemDialog.findViewById(R.id.bt_done));
        doneButton.setOnClickListener(new RewardDismissClickListener(rewardActivity));
    }

    /**
     * Negates use_point to get the cost, so a use_point of -50 gives 50. With userPoints 40 the
     * not-enough-points alert appears. With 60, a RewardLoader is built from the reward fields and
     * a yes/no confirmation is shown.
     */
    public void confirmRedeem(Rewards rewards, final Drawable rewardImage) {
        int point = rewards.use_point * -1;
        String rewardId = rewards.reward_id;
        String cardId = rewards.card_id;
        String description = rewards.remark;
        String rewardName = rewards.name;
        String cardName = rewards.card_name;

        if (point > userPoints) {
            ContextUtils.showAlert(this, getString(R.string.not_enough_point));
        } else {
            rewardLoader = new RewardLoader(point, rewardId, cardId, this, rewardName,
                    cardName, rewardImage, description);
            // The confirmation text is formatted with the cost and the reward name.
            final String msg = getString(R.string.confirm_use_point_alert, point, rewardName);
            new AlertDialog.Builder(this).setMessage(msg).setCancelable(false)
                    .setPositiveButton(getString(android.R.string.yes), new RewardRetryClickListener(this))
                    .setNegativeButton(getString(android.R.string.no), new NoOpClickListener()).show();

        }
    }

    /**
     * Shows a modal, non-cancelable spinner. Any exception while building or showing it is
     * ignored, so progressDialog may be set even when nothing is on screen.
     */
    public void createProgress() {
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.MSG_WAITING));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * restartLoader drops the previous loader's data, so reconnect always starts a new fetch for
     * id 1100.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.activity_reward_reconnect) {
            showLoading();
            loading = true;
            getSupportLoaderManager().restartLoader(1100, null, this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the intent, so itemId and userPoints survive recreation.
        if (savedInstanceState != null) {
            itemId = savedInstanceState.getString("item_id");
            userPoints = savedInstanceState.getInt("item_point");
        } else {
            Intent intent = getIntent();
            itemId = intent.getStringExtra("item_id");
            userPoints = intent.getIntExtra("item_point", 0);
        }

        setContentView(R.layout.activity_reward);
        // Inflated with no parent here; it is attached later as the addin dialog's view.
        creditView = LayoutInflater.from(this).inflate(R.layout.dialog_code, null);

        thaiIdInput = creditView.findViewById(R.id.thaiid);
        creditFirst = creditView.findViewById(R.id.credit_first);
        creditSecond = creditView.findViewById(R.id.credit_second);
        creditThird = creditView.findViewById(R.id.credit_third);
        creditPassIcon = creditView.findViewById(R.id.ic_credit_pass);
        creditPassIcon.setVisibility(View.INVISIBLE);
        thaiIdInput.addTextChangedListener(new MaskTextWatcher(thaiIdInput));
        // Each code field gets its own length (2 here, 4 for the others) plus references to all
        // three fields and the pass icon, so the watchers can act across fields.
        creditSecond.addTextChangedListener(new CreditCodeWatcher(creditSecond, 2,
                false, creditFirst, creditSecond, creditThird, creditPassIcon));
        creditFirst.addTextChangedListener(new CreditCodeWatcher(creditFirst, 4,
                true, creditFirst, creditSecond, creditThird, creditPassIcon));
        creditThird.addTextChangedListener(new CreditCodeWatcher(creditThird, 4,
                false, creditFirst, creditSecond, creditThird, creditPassIcon));
        final Toolbar toolbar = findViewById(R.id.mToolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        contentView = findViewById(R.id.content);
        rewardList = findViewById(R.id.list_reward);
        progressBar = findViewById(R.id.activity_reward_progress);
        messageText = findViewById(R.id.activity_reward_msg);
        reconnectButton = findViewById(R.id.activity_reward_reconnect);
        noContentImage = findViewById(R.id.nocontent_image);
        noContentText = findViewById(R.id.nocontent_text);
        WebView w = findViewById(R.id.webview);
        reconnectButton.setOnClickListener(this);
        RewardFilterSpinnerAdapter rewardFilterSpinnerAdapter = new RewardFilterSpinnerAdapter(this);
        Spinner spinner = findViewById(R.id.spinner);
        spinner.setAdapter(rewardFilterSpinnerAdapter);
        // Position 0 clears the filter and any other position sets it. The view state then follows
        // the adapter's count after filtering. Before the list has loaded the adapter is null and
        // nothing happens.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    if (rewardAdapter != null) {
                        rewardAdapter.setFiltered(false);
                        if (rewardAdapter.getCount() == 0)
                            showEmpty();
                        else
                            showList();
                    }
                } else {
                    if (rewardAdapter != null) {
                        rewardAdapter.setFiltered(true);
                        if (rewardAdapter.getCount() == 0)
                            showEmpty();
                        else
                            showList();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Without an itemId nothing is loaded and the layout keeps its initial visibility.
        if (itemId != null) {
            showLoading();
            loading = true;
            // initLoader reuses a loader that survived recreation. Because loading is set true
            // again here, its redelivered data is still shown.
            getSupportLoaderManager().initLoader(1100, null, this);
        }
    }

    /**
     * Every list load fetches the rewards of itemId; the id argument is not checked.
     */
    @Override
    public Loader<ArrayList<Rewards>> onCreateLoader(int id, Bundle args) {
        return new ValueLoader(this, itemId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * There are three outcomes. Null data shows the retry image, message and reconnect button. An
     * empty list shows the empty state. Otherwise a new adapter is built with the self-redeem flag
     * and userPoints.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        final ArrayList<Rewards> valueList = (ArrayList<Rewards>) data;
        if (loading) {
            loading = false;
            if (valueList != null) {
                showList();
                if (valueList.size() == 0)
                    showEmpty();
                else {
                    if (itemId.contentEquals("OL171"))
                        rewardAdapter = new RewardAdapter(this, valueList, this, hasSelfRedeem(), userPoints);
                    else
                        rewardAdapter = new RewardAdapter(this, valueList, this, hasSelfRedeem(), userPoints);
                    rewardList.setAdapter(rewardAdapter);
                }
            } else {
                // The error state is set here directly rather than through a helper.
                noContentImage.setVisibility(View.GONE);
                noContentText.setVisibility(View.GONE);
                rewardList.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                noContentImage.setVisibility(View.VISIBLE);
                noContentImage.setImageResource(R.drawable.reward_tryagain);
                messageText.setVisibility(View.VISIBLE);
                reconnectButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Home closes the screen with a custom slide animation and still falls through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 1247 is the request code used in showRedeemResult. receiptView and pendingCode were
        // stored there just before the request.
        if (requestCode == 1247) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ContextUtils.captureViewToGallery(this, contentView, receiptView, getString(R.string.savereceipt),
                        itemId, "Saved an image for transaction " + pendingCode + "(used points)");
            } else {
                ContextUtils.showCustomToast(this, "For save image please enable storage permission");
            }
        }
    }

    /**
     * Writes itemId and userPoints under the same keys onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (itemId != null)
            outState.putString("item_id", itemId);
        outState.putInt("item_point", userPoints);
        super.onSaveInstanceState(outState);
    }

    /**
     * Carries one redemption through two steps. As loader callbacks it submits the reward with a
     * SubmitLoader. On success it stores the result Bundle and asks Glide for the card image with
     * itself as target. onResourceReady then uses that stored Bundle to show the receipt.
     */
    final class RewardLoader extends SimpleTarget<Bitmap> implements LoaderManager.LoaderCallbacks {
        String rewardId;
        String cardId;
        Bundle result;
        String cardName;
        int points;
        Context context;
        /**
         * Optional extra submit arguments, sent only when both are non-empty and cleared after
         * every finished submit.
         */
        String levelId;
        String imageUpdate;
        String rewardName;
        String remark;
        Drawable rewardImage;

        public RewardLoader(int points, String rewardId, String cardId,
                            Context context, String rewardName, String cardName,
                            Drawable rewardImage, String remark) {
            this.rewardId = rewardId;
            this.cardId = cardId;
            this.points = points;
            this.context = context;
            this.rewardName = rewardName;
            this.remark = remark;
            this.cardName = cardName;
            this.rewardImage = rewardImage;
        }

        /**
         * Called by Glide once the card image has loaded. It stores the bitmap for the receipt and
         * closes the progress dialog, ignoring failures if its window is gone.
         */
        @Override
        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
            rewardBitmap = bitmap;
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException error) {
                    error.printStackTrace();
                } catch (Exception error) {

                }
            }

            // The status and code come from the submit result saved in onLoadFinished; the
            // Bundle's id entry becomes the redemption code.
            showRedeemResult(RewardActivity.this, points, result.getBoolean("status"), result.getString("id"),
                    rewardImage, rewardName, cardName, remark);
        }

        @NonNull
        @Override
        public Loader<Bundle> onCreateLoader(int id, Bundle args) {
            // If either value is missing, both are sent as null rather than one alone.
            if (levelId == null || levelId.isEmpty() || imageUpdate == null || imageUpdate.isEmpty())
                return new SubmitLoader(context, rewardId, cardId, null, null);
            else
                return new SubmitLoader(context, rewardId, cardId, levelId, imageUpdate);
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            Bundle result = (Bundle) data;
            // Destroying loader 3 here means a later submission under that id builds a new
            // SubmitLoader instead of getting this cached Bundle again.
            getSupportLoaderManager().destroyLoader(3);
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException error) {
                    error.printStackTrace();
                } catch (Exception error) {

                }
            }
            // Cleared so the next submit omits them unless they are set again.
            levelId = null;
            imageUpdate = null;
            if (result != null && result.getBoolean("status")) {

                String url = buildImageUrl(RewardActivity.this);
                // The remote-config image_version is used as the Glide cache signature, so
                // changing it forces the image to be fetched again.
                Long version = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getLong("image_version");

                RequestOptions options = new RequestOptions()
                        .signature(new ObjectKey(version))
                        .transform(new RoundedCornersTransformation(context));

                // Stored before into(this), because onResourceReady reads this Bundle.
                this.result = result;
                Glide.with(context)
                        .asBitmap()
                        .apply(options)
                        .load(buildImageUrl(RewardActivity.this))
                        .into(this);

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // A failed result with addin asks for extra input through the reusable creditView.
                // The view is first detached from any earlier dialog, since a view can have only
                // one parent.
                if (result != null && result.getBoolean("addin")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RewardActivity.this);
                    final ViewGroup parent = (ViewGroup) RewardActivity.this.creditView.getParent();
                    if (parent != null)
                        parent.removeView(RewardActivity.this.creditView);

                    builder.setView(RewardActivity.this.creditView);
                    RewardActivity.this.addinDialog = builder
                            .setPositiveButton("OK", new EmptyDialogClickListener())
                            .setNegativeButton("Cancel", null).show();

                    // Replacing the positive button's listener after show() stops AlertDialog from
                    // dismissing itself on click; RewardSubmitClickListener takes over.
                    RewardActivity.this.addinDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new RewardSubmitClickListener(RewardActivity.this));
                } else {
                    // Uses the server's message when there is a result Bundle, and the generic
                    // failure text otherwise.
                    String msg = result != null ? result.getString("msg")
                            : getString(R.string.activity_coupon_alert_use_coupon_fail_msg);
                    ContextUtils.showAlert(context, msg);

                }
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }
    }
}
