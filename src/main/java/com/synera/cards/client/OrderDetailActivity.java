/*
 * Shows one product's page in a WebView and lets the user add it to an order and go to checkout.
 * The Order comes from the "product" extra or saved state and supplies the title and the page URL.
 * Its canbuy flag disables the add button and hides the cart menu item. A shared OrderNGViewmodel
 * feeds the cart counter in the action bar, whose view opens CheckoutActivity; a successful
 * checkout closes this activity with RESULT_OK. Pull-to-refresh reloads the page and is enabled
 * only while the page is at its top, and two circular-reveal animations show and hide a success
 * overlay.
 */
package com.synera.cards.client;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.synera.cards.client.models.Order;
import com.synera.cards.client.models.OrderNGViewmodel;
import com.synera.cards.client.view.ToolAppActivity;

import app.config.ApiConfig;
import app.util.CardApi;
import app.util.ImageLoader;

public class OrderDetailActivity extends ToolAppActivity implements SwipeRefreshLayout.OnRefreshListener
{
    WebView              detailWeb;
    ProgressBar          webProgress;
    Order order;
    private View successView;
    private View blackView;
    SwipeRefreshLayout swipeContainer;
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    TextView countText;

    /**
     * Last known order count; the counter view is refreshed only for values of 0 or more.
     */
    int ordersCount = 0;

    OrderNGViewmodel viewModel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        float density = getResources().getDisplayMetrics().density;
        if (density > 1.0)
            Math.ceil(density);

        final CardApi api = new CardApi(this, ApiConfig.baseUrl);

        api.getSessionToken();
        api.getSessionId();
        ImageLoader.getInstance(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Saved state wins over the intent; either way the "product" entry must hold the Order,
        // since its fields are read right below.
        if (savedInstanceState != null)
            order = (Order) savedInstanceState.getSerializable("product");

        else {
            Bundle extras = getIntent().getExtras();
            order = (Order) extras.getSerializable("product");
        }

        getSupportActionBar().setTitle(order.product_name);
        swipeContainer = findViewById(R.id.swipe_container);
        swipeContainer.setOnRefreshListener(this);
        swipeContainer.setColorSchemeColors(getResources().getColor(R.color.accent));

        webProgress = findViewById(R.id.ProgressBarWeb);
        successView = findViewById(R.id.success_view);
        blackView = findViewById(R.id.black);
        detailWeb = findViewById(R.id.detail_web);

        // Remote WebView debugging follows the app's debuggable flag, so it is on only in
        // debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        WebSettings webSettings = detailWeb.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        // The page is fetched without the cache on every load, including pull-to-refresh.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setUseWideViewPort(false);
        webSettings.setSupportZoom(false);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationDatabasePath(this.getFilesDir().getPath());

        String userAgent = "Mozilla/5.0 (Linux; U; Android 4.0.3; de-ch; HTC Sensation Build/IML74K)"
                + " AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
        webSettings.setUserAgentString(userAgent);

        // Page URL is the base URL plus onlinecard/product/ and the product's credit_product_id;
        // onRefresh loads the same URL.
        detailWeb.loadUrl(ApiConfig.baseUrl+"onlinecard/product/"+order.credit_product_id);
        detailWeb.setWebChromeClient(new WebProgressChromeClient(this));
        detailWeb.setWebViewClient(new WebPageLoadClient(this));

        // A disabled view does not deliver clicks, so the listener set below acts only when canbuy
        // is true.
        if (!order.canbuy)
            findViewById(R.id.add_order).setEnabled(false);
        findViewById(R.id.add_order).setOnClickListener(new OrderBuyClickListener(this));

        viewModel = OrderNGViewmodel.getInstance();
        // Without the shared view model there is no cart to show, so the activity closes.
        if (viewModel == null) {
            finish();
        }
        else {
            viewModel.getOrdersNumber().observe(this, new Observer() {
                @Override
                public void onChanged(@Nullable Object object) {
                    Integer count = (Integer) object;
                    // Updates that arrive before onCreateOptionsMenu has set countText are skipped
                    // here; onCreateOptionsMenu reads the current value itself to catch up.
                    if (countText != null) {
                        ordersCount = count;
                        if (ordersCount >= 0)
                            runOnUiThread(new OrderDetailCounterUpdater(OrderDetailActivity.this));
                    }
                }
            });
            viewModel.getOrderAllPrice().observe(this, new PriceObserver());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
         outState.putSerializable("product", order);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 3478 matches the request started from the cart counter in onCreateOptionsMenu; a
        // successful checkout passes RESULT_OK back to this activity's caller and closes it.
        if (requestCode == 3478) {
            if (resultCode == RESULT_OK) {
                try {
                    Intent result = new Intent();
                    setResult(RESULT_OK, result);
                    finish();
                } catch (Exception e) {

                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        getMenuInflater().inflate( R.menu.order_detail, menu);

        View countView = menu.findItem(R.id.action_add_order).getActionView();

        // The item is hidden, but countText is still looked up from its action view below.
        if (!order.canbuy)
            menu.findItem(R.id.action_add_order).setVisible(false);

        countText = countView.findViewById(R.id.txtCount);
        if (ordersCount >= 0)
            runOnUiThread(new OrderDetailCounterUpdater(this));
        countView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OrderDetailActivity.this, CheckoutActivity.class);

                startActivityForResult(intent, 3478);
            }
        });
        if (viewModel != null) {
            // Reads the live value directly, covering changes posted before the menu existed.
            ordersCount = viewModel.getOrdersNumber().getValue();
            if (ordersCount >= 0)
                runOnUiThread(new OrderDetailCounterUpdater(OrderDetailActivity.this));
        }
        return super.onCreateOptionsMenu( menu );
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();

            // animation
            overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        detailWeb.loadUrl(ApiConfig.baseUrl+"onlinecard/product/"+this.order.credit_product_id);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Swipe refresh is allowed only when the WebView is at its top, so scrolling up inside the
        // page is not taken as a pull to refresh.
        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (detailWeb.getScrollY() == 0)
                    swipeContainer.setEnabled(true);
                else
                    swipeContainer.setEnabled(false);

            }
        };
        // Added in onStart and removed in onStop, so one listener is attached while the activity
        // is visible.
        swipeContainer.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    @Override
    public void onStop() {
        swipeContainer.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        super.onStop();
    }
    public void hideSuccessView () {
        try {
            // get the center for the clipping circle
            int cx = (successView.getWidth()) / 2;
            int cy = (successView.getHeight()) / 2;

            // get the start radius for the clipping circle
            double fcx = cx;
            double fcy = cy;
            double finalRadius = Math.hypot(fcx, fcy);
            finalRadius = Math.hypot(fcx, fcy);

            // create the animator for this view (the end radius is zero)
            Animator anim =
                    ViewAnimationUtils.createCircularReveal(successView, cx, cy, (float)finalRadius, 0.0f);

            // The overlay is hidden only when the shrink ends, while the black view is hidden as
            // soon as the animation starts.
            anim.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    successView.setVisibility(View.INVISIBLE);
                }

            });

            // start the animation
            anim.start();
            blackView.setVisibility(View.INVISIBLE);
        }
        catch (Exception e) {
            // A failure while building or starting the animator is printed, and the overlay keeps
            // its visibility.
            e.printStackTrace();
        }

    }
    public void showSuccessView() {
        // Reverse of hideSuccessView: the black view appears first, then the overlay grows from
        // radius 0 to the half-diagonal.
        blackView.setVisibility(View.VISIBLE);
        // get the center for the clipping circle
        int cx = successView.getWidth() / 2;
        int cy = successView.getHeight() / 2;

        // get the final radius for the clipping circle
        float finalRadius = (float) Math.hypot(cx, cy);

        // create the animator for this view (the start radius is zero)
        Animator anim =
                ViewAnimationUtils.createCircularReveal(successView, cx, cy, 0, finalRadius);

        successView.setVisibility(View.VISIBLE);
        anim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // One second after the reveal ends, OrderRefreshRunnable runs on a Handler bound
                // to the current thread's looper.
                new Handler().postDelayed(new OrderRefreshRunnable(OrderDetailActivity.this), 1000);
            }

        });

        // start the animation
        anim.start();

    }

}
