/*
 * Shows a card's point balance and history, and lets the user add points from a ticket or spend
 * them on a product by scanning a QR code. History comes from StatementLoader through loader id 1
 * and can be filtered to received ("G") or used ("U") entries. A scan returns in onActivityResult,
 * which either runs AddPointTicketTask or passes the code through handleUsePointQr to
 * confirmUsePoint. Confirming creates a PointProductFlow, which submits through loader id 3 and
 * shows a receipt once both the submit result and the product image have arrived. A QR handed over
 * by the host is held in pendingQr and pendingQrCode until a successful history load has set
 * pointBalance.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.OnlineCardImageActivity;
import com.synera.cards.client.QrScannerActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.RewardActivity;
import com.synera.cards.client.newhome.PointList;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.MyRecyclerView;
import com.synera.cards.client.view.RoundedCornersTransformation;
import com.santalu.widget.MaskEditText;

import java.text.NumberFormat;
import java.util.ArrayList;

import app.adapter.PointHistoryAdapter;
import listener.CardActionListener;
import app.config.ApiConfig;
import app.listeners.CreditCodeWatcher;
import app.listeners.MaskTextWatcher;
import app.loaders.RequestStatusLoader;
import app.loaders.StatementLoader;
import app.loaders.SubmitLoader;
import app.model.PointSummary;
import app.task.AddPointTicketTask;
import app.task.BaseTask;
import app.util.ContextUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import app.util.QrCodeGenerator;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.Transition;

/**
 * Implements untyped LoaderCallbacks for the history loader (id 1) and the swipe-to-refresh
 * listener. The inner classes PointProductFlow and SerialCheckCallbacks serve loader ids 3 and 2,
 * so each id has its own callbacks.
 */
public class PointsFragment extends AnalyticsFragment implements LoaderManager.LoaderCallbacks, SwipeRefreshLayout.OnRefreshListener {

    public static final int DEFAULT_INDEX = 0;

    /**
     * Card thumbnail set by ProductThumbTarget when Glide delivers it. showUseResultDialog puts it
     * on the receipt only if it is already non-null at that moment.
     */
    Bitmap cardBitmap;
    AlertDialog useDialog;
    /**
     * Receipt view and transaction id kept while storage permission is requested with code 1247,
     * so onRequestPermissionsResult can still save the receipt afterwards.
     */
    private View receiptView;
    private String pendingCode;
    Activity activity;
    TextView pointText;
    View reloadLayout;
    MyRecyclerView historyList;
    PointHistoryAdapter historyAdapter;
    /**
     * Flow for the current point use. Every confirmUsePoint call replaces it, and it is passed as
     * the callbacks for loader id 3.
     */
    PointProductFlow useCallbacks;
    /**
     * Most recent confirmation dialog, from either onCreateView or confirmUsePoint. dismissConfirm
     * closes it only for a matching tid.
     */
    private AlertDialog confirmDialog = null;
    /**
     * Transaction id of the confirmation built from the host's point bundle in onCreateView.
     */
    String pendingTid;
    CardActionListener cardInfo;
    TextView useButton;
    TextView addButton;
    /**
     * Becomes true after a successful history load. Until then, taps on the reward button do
     * nothing even if the button is enabled.
     */
    boolean rewardEnabled = false;
    /**
     * Set by whichever button started the scan: true for adding points from a ticket, false for
     * using points. onActivityResult reads it to route the result.
     */
    boolean isCouponMode = false;
    /**
     * Pending QR from the host activity or the qrparam argument. It is handled once, after a
     * successful history load, so that pointBalance is known by then.
     */
    boolean pendingQr = false;
    String pendingQrCode = null;
    TextView noHistoryText;
    private PopupMenu filterMenu;
    /**
     * Null means all history, "G" received and "U" used. reloadHistory passes it to
     * StatementLoader as the "filter" argument.
     */
    private String filterType = null;
    PointList pointListener = null;
    /**
     * Balance from the last unfiltered load, and zero before any load succeeds. handleUsePointQr
     * rejects any cost above it.
     */
    int pointBalance;
    TextView rewardButton;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Inflated once in onCreateView and reused for every add-in dialog that PointProductFlow
     * shows.
     */
    View dialogView;
    String cardId;
    EditText creditFirst;
    EditText creditSecond;
    EditText creditThird;
    MaskEditText thaiIdInput;
    ImageView creditPassIcon;
    private View rootView;
    TextView labelText;
    private String qrParam =null;

    public PointsFragment() {
        // Required empty public constructor
    }

    /**
     * onCreateView reads these arguments back, so the fragment must be built here. qrparam may be
     * null.
     */
    public static PointsFragment newInstance(String cardId, String qrparam) {
        PointsFragment fragment = new PointsFragment();
        Bundle args = new Bundle();
        args.putString("card_id", cardId);
        args.putString("qrparam", qrparam);
        fragment.setArguments(args);
        return fragment;
    }

    @Override

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        // onCreateView has already run and copied the qrparam argument into qrParam. A non-empty
        // argument therefore replaces any QR taken from the activity in onAttach.
        if (qrParam!= null && !qrParam.isEmpty()){
            pendingQr = true;
            pendingQrCode = qrParam;

        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        try {
            // The host must implement CardActionListener. Checking here fails at attach time
            // instead of at the first use of cardInfo.
            cardInfo = (CardActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implements CardInformationInterface");
        }


        // PointList is optional. When the host lacks it, the progress show and hide calls are
        // skipped.
        if (activity instanceof PointList)
            pointListener = (PointList) activity;
        // Takes the QR string the host received. A non-null value is marked pending and handled
        // after the first successful history load.
        String qr = ((CardHomeActivity) activity).getQrArg();
        pendingQrCode = qr;
        if (qr != null) {
            Log.d("mymy qr", qr + "");
            pendingQr = true;
        } else {
            Log.d("mymy qr", "null");
        }
    }

    /**
     * Closes the confirmation dialog only if tid equals pendingTid, so a notice for another
     * transaction leaves it open. A null tid is ignored. A non-null tid needs pendingTid to be
     * non-null too, because contentEquals is called on tid with pendingTid as argument.
     */
    public void dismissConfirm(String tid) {
        if (tid != null && tid.contentEquals(pendingTid)) {
            if (confirmDialog != null) {
                if (confirmDialog.isShowing()) {
                    confirmDialog.dismiss();
                }
            }
        }
    }


    /**
     * restartLoader drops the old id-1 loader and builds a new one through onCreateLoader, so the
     * current filterType takes effect. Before onCreateView sets cardId this does nothing.
     */
    public void reloadHistory() {
        if (cardId != null) {
            LoaderManager lm = getLoaderManager();
            if (filterType == null) {
                lm.restartLoader(1, null, this);
            } else {
                Bundle args = new Bundle();
                args.putString("filter", filterType);
                lm.restartLoader(1, args, this);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // dialog_code is inflated without a parent so it can later be placed into the add-in
        // dialog built by PointProductFlow.
        final View view = inflater.inflate(R.layout.fragment_mpoint, container, false);
        dialogView = inflater.inflate(R.layout.dialog_code, null);
        thaiIdInput = (MaskEditText) dialogView.findViewById(R.id.thaiid);
        creditFirst = (EditText) dialogView.findViewById(R.id.credit_first);
        creditSecond = (EditText) dialogView.findViewById(R.id.credit_second);
        creditThird = (EditText) dialogView.findViewById(R.id.credit_third);

        thaiIdInput.addTextChangedListener(new MaskTextWatcher(thaiIdInput));
        creditPassIcon = (ImageView) dialogView.findViewById(R.id.ic_credit_pass);
        creditPassIcon.setVisibility(View.INVISIBLE);
        // All three watchers get all three credit fields and the pass icon, which starts hidden.
        // They differ only in the number and flag passed to each.
        creditSecond.addTextChangedListener(new CreditCodeWatcher(creditSecond, 2, false, creditFirst, creditSecond, creditThird, creditPassIcon));
        creditFirst.addTextChangedListener(new CreditCodeWatcher(creditFirst, 4, true, creditFirst, creditSecond, creditThird, creditPassIcon));
        creditThird.addTextChangedListener(new CreditCodeWatcher(creditThird, 4, false, creditFirst, creditSecond, creditThird, creditPassIcon));

        rootView = view;
        final ImageButton filterButton = (ImageButton) view.findViewById(R.id.filter);
        noHistoryText = (TextView) view.findViewById(R.id.nohistory);

        filterMenu = new PopupMenu(activity, filterButton);
        // Inflate the menu from xml
        filterMenu.getMenuInflater().inflate(R.menu.filter_points, filterMenu.getMenu());

        // Setup popup menu item click listener
        filterMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Each filter choice shows the spinner, stores its filter code and restarts the
                // history loader. onLoadFinished then stops the spinner.
                int id = menuItem.getItemId();
                setRefreshing(true);
                if (id == R.id.point_all) {
                    filterType = null;
                    reloadHistory();
                } else if (id == R.id.point_received) {
                    filterType = "G";
                    reloadHistory();
                } else if (id == R.id.point_used) {
                    filterType = "U";
                    reloadHistory();
                }

                return true;
            }
        });
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterMenu.show();
            }
        });

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setColorSchemeColors(getResources().getColor(R.color.accent));
        // This call replaces the single color set on the line above with four colors.
        swipeContainer.setColorSchemeResources(R.color.accent,
                R.color.accent,
                R.color.accent,
                android.R.color.white);

        swipeContainer.setOnRefreshListener(this);

        // Arguments must exist here, which holds when the fragment comes from newInstance.
        Bundle args = getArguments();

        cardId = args.getString("card_id");
        qrParam = args.getString("qrparam");
        reloadLayout = view.findViewById(R.id.reload_layout);


        pointText = (TextView) view.findViewById(R.id.point_point);
        labelText = (TextView) view.findViewById(R.id.point_label);
        // Tapping the balance opens the online card image screen for this card id.
        pointText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // start pop up for image
                Intent intent = new Intent(activity, OnlineCardImageActivity.class);

                Bundle b = new Bundle();
                b.putString("cardid", PointsFragment.this.cardId);
                intent.putExtras(b);

                startActivity(intent);
            }
        });

        historyList = (MyRecyclerView) view.findViewById(R.id.point_history);
        LoaderManager lm = getLoaderManager();
        // initLoader reuses an existing id-1 loader, for example one kept across a configuration
        // change. Otherwise it creates one through onCreateLoader.
        lm.initLoader(1, null, this);
        // A non-null point bundle from the host means a point use awaits confirmation. Its point,
        // tid and remark values feed the dialog built below.
        BaseBundle confirmationData = cardInfo.getPointBundle();
        historyList.setNestedScrollingEnabled(true);
        useButton = (TextView) view.findViewById(R.id.point_use_buttonn);
        rewardButton = (TextView) view.findViewById(R.id.point_get_rewardn);
        rewardButton.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(activity, R.drawable.ic_reward_point), null, null, null);
        // Stays disabled until onLoadFinished gets a successful result.
        rewardButton.setEnabled(false);
        rewardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (rewardEnabled) {
                    Intent intent = new Intent(getActivity(), RewardActivity.class);
                    intent.putExtra("item_id", cardId);
                    intent.putExtra("item_point", pointBalance);
                    startActivity(intent);
                }
            }
        });
        addButton = (TextView) view.findViewById(R.id.point_get_buttonn);
        addButton.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(activity, R.drawable.ic_add_point), null, null, null);
        useButton.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(activity, R.drawable.ic_use_point), null, null, null);
        useButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isCouponMode must be set before scanning, because onActivityResult reads it to
                // choose between point use and ticket adding.
                isCouponMode = false;
                startScanFor(PointsFragment.this);
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ticket mode: a scanned code or ticket QR goes to AddPointTicketTask instead of
                // the point-use path.
                isCouponMode = true;
                startScanFor(PointsFragment.this);
            }
        });
        Log.d("mymy try to use point", pointText + ";");
        // The dialog is not cancelable, so only its Yes or No button can close it.
        if (confirmationData != null) {
            int point = confirmationData.getInt("point");
            String tid = confirmationData.getString("tid");
            String remark = confirmationData.getString("remark");
            Log.d("mymy try to use point show", point + ";");
            pendingTid = tid;
            String msg = activity.getString(R.string.confirm_use_point_alert, point, remark);
            confirmDialog = new AlertDialog.Builder(activity)
                    .setMessage(msg).setCancelable(false)
                    .setPositiveButton(getString(android.R.string.yes), new LoaderLoadClickListener(this))
                    .setNegativeButton(getString(android.R.string.no), new LoaderRetryClickListener(this))
                    .show();
        }

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Reloads history every time the page becomes visible. Before onCreateView, cardId is null
        // and reloadHistory does nothing.
        super.setUserVisibleHint(isVisibleToUser);
        // Make sure that we are currently visible
        if (isVisibleToUser) {
            // If we are becoming visible, then...
            reloadHistory();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dropping loaders 2 and 3 on resume keeps an earlier status check or submit from
        // redelivering its old result when the fragment starts again.
        LoaderManager lm = getLoaderManager();
        lm.destroyLoader(2);
        lm.destroyLoader(3);
    }

    public void handleUsePointQr(String data) {
        if (data.length() > 9 && "ldcd://UP".equalsIgnoreCase(data.substring(0, 9))) {
            Log.d("mymy qr scaning check3 member", "yoyo");
            String[] vals = data.substring(10).split(":");
            if (vals.length < 4) {
                ContextUtils.showAlert(activity, "Wrong QR");
                return;
            }
            String cardCode;
            int pointVal;
            try {
                // Going through Integer drops leading zeros, so "X007" gives cardCode "7". A
                // non-numeric card or cost field, or an empty first field, lands in the catch and
                // shows "Wrong QR".
                cardCode = String.valueOf(Integer.valueOf(vals[0].substring(1)));
                pointVal = Integer.valueOf(vals[2]);
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                ContextUtils.showAlert(activity, "Wrong QR");
                return;
            }
            String productId = vals[1];
            String productname = vals[3];
            String cardname = cardInfo.getCardName();
            // The fourth field serves both as the product name and as the detail shown in the
            // dialog and on the receipt.
            String detail = vals[3];
            Log.d("mymy qr scaning check4 remark", cardname + ";" + detail + ";" + cardCode + ";" + cardId);
            // A cost equal to the balance is allowed. With a balance of 50, a cost of 50 passes
            // and 51 shows the not-enough-points alert.
            if (pointVal <= pointBalance) {
                if (cardId.contentEquals("OL" + cardCode)) {
                    confirmUsePoint(pointVal, productId, cardCode, detail, productname, cardname);
                } else {
                    ContextUtils.showAlert(getActivity(), "Wrong Card");
                }
            } else {
                final String msg = activity.getString(R.string.not_enough_point);

                ContextUtils.showAlert(getActivity(), msg);
            }
        } else {
            ContextUtils.showAlert(activity, "Wrong QR");
        }

    }

    /**
     * Ignored until onCreateView has found the swipe container.
     */
    public void setRefreshing(boolean enabled) {
        if (swipeContainer != null)
            swipeContainer.setRefreshing(enabled);
    }

    @Override
    public void onRefresh() {
        setRefreshing(true);
        reloadHistory();
    }

    /**
     * Same as the granted-permission path of startScanFor, with no camera permission check. The
     * result comes back with request code 120.
     */
    public void openQrScanner() {
        LoaderManager lm = getLoaderManager();
        lm.destroyLoader(2);
        lm.destroyLoader(3);
        Intent intent = new Intent(activity, QrScannerActivity.class);
        intent.putExtra("arg_title", getString(R.string.scan_qr_ticket));
        startActivityForResult(intent, 120);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("mymy qr scaning check", requestCode + ";" + resultCode);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            String qr = null;
            String code = null;
            if (extras != null) {
                qr = extras.getString("result");
                code = extras.getString("code");

            }
            if (code != null && !code.isEmpty()) {
                String[] splitCode = code.split(":");
                String remark = "";
                // The remark is the sixth colon field. For "a:b:c:d:e:f" it is "f"; with five or
                // fewer fields it stays empty.
                if (splitCode != null && splitCode.length > 5) {
                    remark = splitCode[5];
                }
                if (isCouponMode) {
                    // The task reports to the host activity, which therefore must implement
                    // BaseTask.TaskListener.
                    AddPointTicketTask task = new AddPointTicketTask(getActivity(), (BaseTask.TaskListener) getActivity());
                    Bundle criteria = new Bundle();
                    criteria.putString("serial", code);
                    criteria.putString("cardId", cardId);
                    task.execute(criteria);
                } else {
                    Log.d("mymy qr scaning check3 member", "yoyo");
                    String cardCode = cardId;

                    String productId = code;
                    Log.d("mymy qr scaning check4 remark", "Code;" + cardCode + ";" + cardId);
                    int pointVal = -1;
                    if (pointVal <= pointBalance) {
                        if (cardId.contentEquals("OL" + cardCode)) {
                            String cardname = "";
                            String mCardId = cardId;
                            // Looks up the card's name in the local card provider. If no row
                            // matches, the name stays empty.
                            Cursor cur = getActivity().getContentResolver().query(CardProvider.CARDS_URI, new String[]{"name"}, " card_id like ? ", new String[]{mCardId}, null);
                            if (cur != null && cur.getCount() > 0) {
                                cur.moveToFirst();
                                cardname = cur.getString(0);
                            }
                            confirmUsePoint(pointVal, productId, cardCode, "Code", remark, cardname);
                        } else {
                            ContextUtils.showAlert(getActivity(), "Wrong Card");
                        }
                    } else {
                        final String msg = activity.getString(R.string.not_enough_point);

                        ContextUtils.showAlert(getActivity(), msg);
                    }
                }
            } else if (qr != null) {
                if (isCouponMode) {
                    // Ticket QRs must start with "TK" and carry the serial in the second colon
                    // field, e.g. "TK:ABC123" sends "ABC123". Without a colon it is rejected
                    // as a wrong QR.
                    String[] splitCode = qr.split(":");
                    if (qr.startsWith("TK") && splitCode.length > 1) {
                        String serial = splitCode[1];
                        AddPointTicketTask task = new AddPointTicketTask(getActivity(), (BaseTask.TaskListener) getActivity());
                        Bundle criteria = new Bundle();
                        criteria.putString("serial", serial);
                        criteria.putString("cardId", cardId);
                        task.execute(criteria);
                    } else {
                        ContextUtils.showAlert(activity, "Wrong QR");
                    }
                } else {
                    // Any QR scanned outside ticket mode is parsed as a point-use code.
                    handleUsePointQr(qr);
                }
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1247 is the code showUseResultDialog uses when it asks for storage permission. At that
        // point it stored receiptView and pendingCode for the save done here.
        if (requestCode == 1247) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ContextUtils.captureViewToGallery(getContext(), rootView, receiptView, getString(R.string.savereceipt), cardId, "Saved an image for transaction " + pendingCode + "(used points)");
            } else {
                ContextUtils.showMessage(activity, "For save image please enable storage permission");
            }
        }
    }

    /**
     * Builds a new PointProductFlow right away, which starts its image loads before the user
     * answers. Only Yes starts the submission.
     */
    public void confirmUsePoint(int pointVal, String productId, String cardCode, String detail, String productname, String cardname) {
        Log.d("mymy try to use point show", pointVal + ";");
        useCallbacks = new PointProductFlow(pointVal, productId, cardCode, getContext(), productname, cardname, detail);
        String msg = activity.getString(R.string.confirm_use_point_alert, pointVal, detail);
        confirmDialog = new AlertDialog.Builder(activity)
                .setMessage(msg).setCancelable(false)
                .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("mymy try to use point show 2", "back;");
                        if (pointListener != null)
                            pointListener.createProgress();
                        // Destroying id 3 first makes initLoader create a fresh SubmitLoader with
                        // the new flow as callbacks, instead of reusing an earlier loader and its
                        // result.
                        LoaderManager lm = getLoaderManager();
                        lm.destroyLoader(3);
                        lm.initLoader(3, null, useCallbacks);
                    }
                })
                .setNegativeButton(getString(android.R.string.no), new NoOpCancelListener())
                .show();
    }

    /**
     * With camera permission, this clears loaders 2 and 3 and opens the scanner for request code
     * 120. Without it, a settings snackbar appears if a rationale is due. Otherwise the activity
     * requests the permission with code 1235.
     */
    static void startScanFor(PointsFragment fragment) {
        if (fragment.activity.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            LoaderManager lm = fragment.getLoaderManager();
            lm.destroyLoader(2);
            lm.destroyLoader(3);
            Intent intent = new Intent(fragment.activity, QrScannerActivity.class);
            intent.putExtra("arg_title", fragment.getString(R.string.scan_qr_ticket));
            fragment.startActivityForResult(intent, 120);
        } else {
            if (fragment.activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                ContextUtils.showSettingsSnackbar(fragment.getView(),
                        "For qr scan please allow camera permission", fragment.activity);
            } else {

                fragment.activity.requestPermissions(
                        new String[]{Manifest.permission.CAMERA}, 1235);
            }


        }
    }

    /**
     * On success, builds a receipt from reward_used, tries to save it to the gallery, and then
     * shows the custom alert with a QR of responseid and the point cost. The timestamp is in
     * seconds, cast to int.
     */
    static void showUseResultDialog(PointsFragment fragment, int pointVal, boolean status, String responseid, Drawable image, String productname, String cardname, String detail) {
        String title = null;
        String msg = null;
        int timestamp = (int) (System.currentTimeMillis() / 1000L);

        String okString = null;
        if (status) {
            title = fragment.getResources().getString(R.string.activity_coupon_alert_use_point_successful_title);
            msg = fragment.getResources().getString(R.string.activity_coupon_alert_use_point_successful_msg);
            LayoutInflater inflater = LayoutInflater.from(fragment.getContext());
            final View view = inflater.inflate(R.layout.reward_used, null);
            ImageView rewardImgView = (ImageView) view.findViewById(R.id.img_reward);
            rewardImgView.setImageDrawable(image);
            ImageView cardImgView = (ImageView) view.findViewById(R.id.img_card);
            TextView rewardtv = (TextView) view.findViewById(R.id.reward_name);
            TextView cardNametv = (TextView) view.findViewById(R.id.card_name);
            TextView codetv = (TextView) view.findViewById(R.id.reward_code);
            TextView usernametv = (TextView) view.findViewById(R.id.reward_username);
            TextView detailtv = (TextView) view.findViewById(R.id.tv_description_detail);
            TextView used = (TextView) view.findViewById(R.id.tv_use_coupon_success);
            detailtv.setText(detail);
            String usedSuccessString = fragment.getString(R.string.used_reward_successfully);
            used.setText(String.format(usedSuccessString, pointVal));
            TextView datetv = (TextView) view.findViewById(R.id.coupon_date);
            ImageView qrView = (ImageView) view.findViewById(R.id.img_qrcode);
            // QrCodeGenerator gets size argument 800. Concatenating with "" turns a null
            // responseid into the text "null".
            qrView.setImageBitmap(QrCodeGenerator.generate(800, responseid + ""));
            detailtv.setText(detail);
            if (fragment.cardBitmap != null) {
                cardImgView.setImageBitmap(fragment.cardBitmap);
                Log.d("cardimage ", cardImgView.getWidth() + ";" + cardImgView.getHeight());
            }
            rewardtv.setText(productname);
            cardNametv.setText(cardname);
            codetv.setText(responseid);
            usernametv.setText(ContextUtils.getUsername(fragment.activity));
            datetv.setText(ContextUtils.formatDateTime(timestamp, fragment.getResources().getConfiguration().locale));


            // With storage permission, the receipt is saved at once. Without it and with no
            // rationale due, the view and id are stored and code 1247 is requested, and
            // onRequestPermissionsResult completes the save.
            if (fragment.activity.checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                ContextUtils.captureViewToGallery(fragment.getContext(), fragment.rootView, view, fragment.getString(R.string.savereceipt), fragment.cardId, "Saved an image for transaction " + responseid + "(used points)");


            } else {
                if (fragment.shouldShowRequestPermissionRationale(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ContextUtils.showSettingsSnackbar(fragment.getView(),
                            "For save image please enable storage permission", fragment.activity);
                } else {
                    fragment.receiptView = view;
                    fragment.pendingCode = responseid;
                    fragment.requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1247);
                }


            }

            // String.format fills msg's placeholder with an HTML code line when an id exists,
            // otherwise with a single space.
            if (responseid != null) {

                final String codeString = "<br>\n<p><b>Code :</b>" + responseid + "</p>";
                msg = String.format(msg, codeString);
            } else {

                msg = String.format(msg, " ");
            }


            okString = fragment.getResources().getString(R.string.done);
        } else {
            title = fragment.getResources().getString(R.string.activity_coupon_alert_use_coupon_fail_title);
            msg = fragment.getResources().getString(R.string.activity_coupon_alert_use_coupon_fail_msg);
            okString = fragment.getResources().getString(R.string.cancel);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
        builder.setTitle(title);

        LayoutInflater li = (LayoutInflater) fragment.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialog_custom_alert_layout = li.inflate(R.layout.dialog_custom_alert_layout, null);

        ImageView qrdalogView = (ImageView) dialog_custom_alert_layout.findViewById(R.id.image_alert_qrcode);
        builder.setView(dialog_custom_alert_layout);
        if (responseid != null) {
            qrdalogView.setImageBitmap(QrCodeGenerator.generate(800, responseid + ""));
        }
        fragment.useDialog = builder.create();
        // A transparent window background lets the custom layout's own shape show, without the
        // default dialog frame.
        fragment.useDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        fragment.useDialog.show();
        // These lookups happen after show(), when the dialog's custom content is in place.
        TextView tv_were_success = (TextView) fragment.useDialog.findViewById(R.id.tv_were_success);

        String usedSuccessString = fragment.getText(R.string.used_point_successfully).toString();

        tv_were_success.setText(String.format(usedSuccessString, pointVal));

        TextView hiddenCode = (TextView) fragment.useDialog.findViewById(R.id.tv_coupon_code_use);
        hiddenCode.setText("Code: " + responseid);

        Button bt_done_custom = (Button) fragment.useDialog.findViewById(R.id.bt_done);
        bt_done_custom.setOnClickListener(new DismissClickListener(fragment));
    }


    @Override
    public Loader<PointSummary> onCreateLoader(int id, Bundle args) {
        labelText.setText(getString(R.string.loading));
        labelText.setTextColor(Color.parseColor("#aaaaaa"));
        if (args != null) {
            String filter = args.getString("filter");
            return new StatementLoader(getActivity(), cardId, filter);
        } else {
            return new StatementLoader(getActivity(), cardId, null);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object result) {
        // The cast assumes the history loader, since only id 1 uses these callbacks.
        PointSummary data = (PointSummary) result;

        reloadLayout.setVisibility(View.GONE);
        setRefreshing(false);
        if (data.success) {
            ArrayList results = data.history;

            pointText.setText(NumberFormat.getInstance().format(data.points));
            pointText.setTextColor(Color.BLACK);
            int expirePoint = data.expirePoints;
            String pointLabel = getString(R.string.current_point_label);
            if (cardId.contentEquals("OL171")) {
                pointLabel = getString(R.string.aurora_point_show);
            }

            int green_color = ResourcesCompat.getColor(PointsFragment.this.getResources(), R.color.color_filter_add, null);
            int grey_color = ResourcesCompat.getColor(PointsFragment.this.getResources(), R.color.color_filter_use, null);

            // Unfiltered view: the label shows the expiring amount in grey when it is non-zero,
            // for example 120 expiring points formatted into expire_point_label, and the plain
            // balance label otherwise.
            if (filterType == null) {


                if (expirePoint == 0) {
                    labelText.setText(pointLabel);
                    labelText.setTextColor(Color.BLACK);
                } else {

                    labelText.setText(getResources().getString(R.string.expire_point_label, NumberFormat.getInstance().format(expirePoint)));
                    labelText.setTextColor(grey_color);
                }


            } else if (filterType.contentEquals("G")) {
                // Received filter: with no expiring points, the total is shown with a plus sign in
                // green, for example 1500 as "+1,500" in an English locale. Otherwise only the
                // label changes to the expiry text.
                if (expirePoint == 0) {
                    labelText.setText(R.string.received_point_label);
                    labelText.setTextColor(green_color);
                    pointText.setText("+" + NumberFormat.getInstance().format(data.points));
                    pointText.setTextColor(green_color);
                } else {
                    labelText.setText(getResources().getString(R.string.expire_point_label, NumberFormat.getInstance().format(expirePoint)));
                    labelText.setTextColor(grey_color);
                }
            } else if (filterType.contentEquals("U")) {
                // Used filter: a positive total gets a minus sign, so 300 shows "-300", while 0
                // shows "0".
                pointText.setTextColor(grey_color);
                if (data.points > 0) {
                    pointText.setText("-" + NumberFormat.getInstance().format(data.points));
                } else {
                    pointText.setText(NumberFormat.getInstance().format(data.points));
                }
                labelText.setText(R.string.used_point_label);
                labelText.setTextColor(grey_color);
            }

            Log.d("mymy qr scaning check point", pointBalance + ";");
            // pointBalance takes data.points only from an unfiltered load, and
            // handleUsePointQr compares costs against it.
            if (filterType == null) {
                pointBalance = data.points;
            }
            rewardEnabled = true;
            rewardButton.setEnabled(true);
            // The flag is cleared before handling, so later loads process the same QR only once.
            if (pendingQr && pendingQrCode != null) {
                pendingQr = false;
                handleUsePointQr(pendingQrCode);
                pendingQrCode = null;
            }


            // A null history list leaves the list and the empty-state text as they were.
            if (results != null && results.size() > 0) {

                Log.d("mymy onloadfinished", "yoyo0");
                Log.d("mymy onloadfinished", "yoyo1" + results.size() + "");
                historyAdapter = new PointHistoryAdapter(activity, results);
                historyList.setVisibility(View.VISIBLE);
                historyList.setAdapter(historyAdapter);
                historyAdapter.notifyDataSetChanged();
                noHistoryText.setVisibility(View.GONE);
            } else if (results != null && results.size() == 0) {
                historyList.setVisibility(View.GONE);
                noHistoryText.setVisibility(View.VISIBLE);
            }
        } else {

            // On failure, the previous balance text stays and only the label turns into a red
            // network error.
            labelText.setTextColor(Color.RED);
            labelText.setText(getString(R.string.MSG_NETWORK_ERROR));
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Runs one point use. Its constructor starts two Glide loads, the card thumbnail into
     * ProductThumbTarget and the product image into this target, and its loader callbacks submit
     * through SubmitLoader. The receipt appears from whichever of onResourceReady and
     * onLoadFinished runs second, with finished, drawable, statusOk and responseId as the shared
     * handoff.
     */
    class PointProductFlow extends SimpleTarget<Bitmap> implements LoaderManager.LoaderCallbacks<Bundle> {
        int pointCost;
        String productId;
        String cardCode;
        Context context;
        BitmapDrawable drawable;
        String rewardName;
        String description;
        String cardName;
        /**
         * When both are non-empty, the next SubmitLoader includes them. A successful submit clears
         * them.
         */
        String filterSerial;
        String filterCode;
        boolean finished = false;
        boolean statusOk = true;
        String responseId = "";
        AlertDialog addInDialog = null;
        final PointsFragment pointsFragment = PointsFragment.this;

        public PointProductFlow(int pointCost, String productId, String cardCode, Context context, String rewardName, String cardName, String description) {
            super();
            this.productId = productId;
            this.cardCode = cardCode;
            this.pointCost = pointCost;
            this.context = context;
            this.rewardName = rewardName;
            this.description = description;
            this.cardName = cardName;
            StringBuilder urlBuilder = new StringBuilder();
            // Product image URL: ApiConfig.imageUrl +
            // "client/getappimg/<cardCode>/pointproduct/<productId>/". Card 12 and product P9 give
            // ".../client/getappimg/12/pointproduct/P9/".
            urlBuilder.append(ApiConfig.imageUrl);
            urlBuilder.append("client/getappimg/");
            urlBuilder.append(cardCode);
            urlBuilder.append("/pointproduct/");
            urlBuilder.append(productId);
            urlBuilder.append("/");

            // The remote-config image_version is the Glide signature, so a new value makes Glide
            // fetch images again instead of using cached copies.
            Long currentTimestamp = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getLong("image_version");
            RequestOptions options = ((RequestOptions) new RequestOptions().signature(new ObjectKey(currentTimestamp)))
                    .transform(new RoundedCornersTransformation(activity));

            // card thumbnail request
            com.bumptech.glide.RequestBuilder<Bitmap> b = Glide.with(activity).asBitmap().apply(options);

            float scale = getResources().getDisplayMetrics().density;
            String cardRow = cardId;
            // Reads the card row for the thumbnail URL, which needs a row for cardId to exist in
            // the card provider.
            Cursor mCursor = getContext().getContentResolver().query(CardProvider.CARDS_URI,
                    new String[]{"level_id", "img_update", "name", "status", "card_type", "thumb_id", "unread_feeds",
                            "card_id", "card_description", "pin", "created", "expire_date", "nears"},
                    "card_id like ?", new String[]{cardRow}, null);
            mCursor.moveToFirst();
            String levelid = mCursor.getString(mCursor.getColumnIndex("level_id"));
            String thumb_id = mCursor.getString(mCursor.getColumnIndex("thumb_id"));
            String img_update = mCursor.getString(mCursor.getColumnIndex("img_update"));
            mCursor.close();
            StringBuilder builder = new StringBuilder();
            builder.append(ApiConfig.imageUrl);
            builder.append(thumb_id);
            builder.append("/");
            // Density is truncated to an int, so a density of 2.75 puts 2 in the URL.
            int scaleDP = (int) scale;
            builder.append(scaleDP);
            builder.append("/");
            builder.append(img_update);
            String thumbUrl = builder.toString();

            // The level is added as a query only when set and not "0"; level "3" appends
            // "?level=3".
            if (levelid != null && !levelid.isEmpty() && !levelid.contentEquals("0")) {
                thumbUrl = thumbUrl + "?level=" + levelid;
            }

            b.load(thumbUrl).into(new ProductThumbTarget());

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Delivers the product bitmap to onResourceReady below.
            Glide.with(activity).asBitmap().load(urlBuilder.toString()).into(this);
        }

        @Override
        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
            // Stores the drawable first, so onLoadFinished can show the receipt itself if the
            // submit ends later. If the submit already finished, the receipt is shown here with
            // the saved statusOk and responseId.
            drawable = new BitmapDrawable(getResources(), bitmap);
            if (finished) {


                if (pointListener != null) {
                    pointListener.dismisProgress();
                }

                showUseResultDialog(PointsFragment.this, pointCost, statusOk, responseId, drawable, rewardName, cardName, description);
                reloadHistory();
            }
        }


        @Override
        public Loader<Bundle> onCreateLoader(int id, Bundle args) {

            // SubmitLoader gets the serial and code only when both are non-empty. Otherwise it
            // gets nulls for both.
            if (filterSerial != null && !filterSerial.isEmpty() && filterCode != null && !filterCode.isEmpty()) {
                return new SubmitLoader(context, productId, cardCode, filterSerial, filterCode);

            } else {
                return new SubmitLoader(context, productId, cardCode, null, null);
            }

        }


        @Override
        public void onLoadFinished(Loader<Bundle> loader, Bundle data) {

            LoaderManager lm = getLoaderManager();

            // Destroying id 3 at once keeps this result from being delivered again, for example
            // after the fragment resumes.
            lm.destroyLoader(3);
            if (pointListener != null) {
                pointListener.dismisProgress();
            }
            // Success: if the product image has arrived, the receipt is shown now. Otherwise the
            // status and id are saved for onResourceReady to use.
            if (data != null && data.getBoolean("status")) {
                finished = true;
                filterSerial = null;
                filterCode = null;
                if (drawable != null) {

                    showUseResultDialog(PointsFragment.this, pointCost, data.getBoolean("status"), data.getString("id"), drawable, rewardName, cardName, description);
                    reloadHistory();

                } else {
                    responseId = data.getString("id");
                    statusOk = data.getBoolean("status");

                }

            } else if (data != null && data.getBoolean("addin")) {

                // The "addin" case: shows the shared credit dialog. The positive button's listener
                // is replaced after show, so tapping it no longer closes the dialog automatically
                // and ValidateCardClickListener handles the click.
                AlertDialog.Builder dialogCredit = new AlertDialog.Builder(PointsFragment.this.getContext());


                // dialogView is reused between dialogs. A view that still has a parent cannot be
                // added to a new one.
                ViewGroup parent = (ViewGroup) PointsFragment.this.dialogView.getParent();
                if (parent != null) {
                    parent.removeView(PointsFragment.this.dialogView);
                }

                dialogCredit.setView(dialogView)
                        .setPositiveButton("OK", new NoOpClickListener())
                        .setNegativeButton("Cancel", null);

                addInDialog = dialogCredit.show();
                addInDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ValidateCardClickListener(this));

            } else {

                // Any other result shows the "msg" string from the returned bundle as an alert.
                final String message = data.getString("msg");

                ContextUtils.showAlert(PointsFragment.this.getActivity(), message);
            }

        }

        @Override
        public void onLoaderReset(Loader<Bundle> loader) {
        }
    }

    /**
     * Callbacks for loader id 2: checks a serial's request status through RequestStatusLoader and
     * reloads history when it reports true.
     */
    class SerialCheckCallbacks implements LoaderManager.LoaderCallbacks<Boolean> {
        String serial;
        String cardNo;

        public SerialCheckCallbacks(String cardNo, String serial) {
            this.cardNo = cardNo;
            this.serial = serial;
        }

        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {


            return new RequestStatusLoader(getActivity(), cardNo, serial);


        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
            if (data != null && data.booleanValue()) {

                reloadHistory();
            }
            // The loader is destroyed after every result, whether true, false or null, so a later
            // check starts a new loader.
            getLoaderManager().destroyLoader(2);
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {

        }

    }

    /**
     * Stores the card thumbnail for the receipt. If it arrives after showUseResultDialog has run,
     * that receipt has no card image.
     */
    class ProductThumbTarget extends SimpleTarget<Bitmap> {

        @Override
        public void onResourceReady(Bitmap result, Transition<? super Bitmap> glideAnimation) {

            cardBitmap = result;
        }
    }

}
