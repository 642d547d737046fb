/*
 * Shows a card's menu as a grid whose column count comes from the screen width, and turns a tapped
 * item into navigation. openItem matches the item's label resource to a screen to start or a host
 * tab to select. Any other item has its URL opened in a custom tab, a built-in web screen or an
 * app chooser dialog. The custom-tab package is picked once and kept in a static field shared by
 * all instances. Creating the view and becoming visible call both reloadData, which rebuilds the
 * grid, and onRefresh, which starts a background card fetch; failed payments and sent SMS messages
 * call reloadData alone.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.CardMenuAdapter;
import app.task.BaseTask;
import app.task.OnlineCardTask;
import app.util.ContextUtils;

import com.synera.cards.client.BookingActivity;
import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.WebActivity;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.newhome.CouponList;
import com.synera.cards.client.newhome.CreditList;
import com.synera.cards.client.newhome.HelpdeskList;
import com.synera.cards.client.newhome.PointList;
import com.synera.cards.client.newhome.ShopList;
import com.synera.cards.client.utils.PaymentProcess;
import com.synera.cards.client.view.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class HomeFeedFragment extends AnalyticsFragment implements PaymentProcess.PaymentListener, BaseTask.TaskListener,SwipeRefreshLayout.OnRefreshListener, CardMenuAdapter.MenuActionListener {
    private View rootView;
    private RecyclerView feedList;
    private GridSpacingItemDecoration itemDecoration;
    private String cardId;
    private boolean refreshing=false;
    private CardMenuAdapter adapter;
    private CardHomeActivity homeActivity;
    private OnlineCard onlineCard;
    /**
     * Set to the URL shown in the unknown-URL dialog, just before the dialog is built with a
     * listener that receives this fragment.
     */
    Uri pendingUri=null;

    /**
     * Resolved on the first URL opened while it is null, then reused by every instance for the
     * life of the process; if no package qualifies it stays null and the search runs again on the
     * next URL.
     */
    private static String customTabPackage;
    @Override
    public void onAttatchAgain() {

    }

    @Override
    public void onPreExecute() {

    }
    /**
     * The task result is not read; a finished task only rebuilds the grid.
     */
    @Override
    public void onPostExecute(Object result) {
        Bundle args = (Bundle)result;
        setupRecycler();
    }
    @Override
    public void onProgressUpdate(Bundle progress) {

    }
    @Override
    public void onCancelled() {

    }
    @Override
    public void onAllFinished() {

    }
    /**
     * Each call builds a fresh adapter and layout manager. Example: widthPixels 1080 at density
     * 2.625 gives 411.4 dp, minus 10 is 401.4, divided by 101 gives 3.97, which truncates to 3
     * columns.
     */
    private void setupRecycler(){

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        float dpWidth = (metrics.widthPixels / metrics.density)-10;
        int spanCount = (int)(dpWidth/101);

        // An existing decoration is removed before being added again so spacing is not applied
        // twice; it keeps the span count it was created with, and onStop clears it so that onStart
        // builds one with the current count.
        if(itemDecoration==null){
            itemDecoration = new GridSpacingItemDecoration(getContext(), spanCount, 10);
        }else{
            feedList.removeItemDecoration(itemDecoration);
        }
        adapter = new CardMenuAdapter(cardId,getContext(),this);

        feedList.setLayoutManager(new GridLayoutManager(getContext(), spanCount));
        feedList.addItemDecoration(itemDecoration);

        feedList.setAdapter(adapter);


    }
    @Override
    public void onPurchaseSucceeded(String resultJson) {

    }
    @Override
    public void onPurchaseFailed(String msg) {
      // A failed purchase, like a sent SMS below, only rebuilds the grid and starts no fetch.
      reloadData();
    }
    @Override
    public void onSmsSent(String purchaseResult) {
      reloadData();
    }
    /**
     * Both buttons are wired to listeners outside this file; the dialog only stores the URL and
     * shows it as text.
     */
    private void showUnknownUrlDialog(CardHomeActivity context, Uri url) {
        pendingUri = url;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setTitle("Unknown url format")
                .setMessage(url.toString()+"\n\nDo you want to open in others apps?")
                .setPositiveButton(getResources().getString(R.string.yes),new UriChooserListener(this))
                .setNegativeButton(getResources().getString(R.string.no),new DismissDialogClickListener());

        builder.show();
    }
    // True when some handler declares a filter with both data authorities and data paths.
    private static boolean hasSpecializedHandler(Context context, Intent intent) {
        // Any RuntimeException from the package manager is logged, and the method then reports
        // false.
        try {
            List<ResolveInfo> handlers = context.getPackageManager()
                    .queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
            if (handlers != null && handlers.size() != 0) {
                for (ResolveInfo resolveInfo : handlers) {
                    IntentFilter filter = resolveInfo.filter;
                    // A handler counts only if its resolved filter names at least one data
                    // authority and one data path and it has activity info; the first such handler
                    // ends the search.
                    if (filter == null || filter.countDataAuthorities() == 0
                            || filter.countDataPaths() == 0
                            || resolveInfo.activityInfo == null) {
                        continue;
                    }
                    return true;
                }
            }
        } catch (RuntimeException e) {
            Log.e("mymy", "Runtime exception while getting specialized handlers");
        }
        return false;
    }
    @Override
    public void openItem(CardMenuAdapter.MenuItem2 item) {
        int labelResId = item.labelRes;
        String url = item.uri;
        String label = item.label;
        if(homeActivity!=null){
            if (labelResId == R.string.tab_point) {
                Intent intent = new Intent(homeActivity, PointList.class);
                intent.putExtra("card_id", cardId);
                intent.putExtra("custom_name", label);

                homeActivity.startActivity(intent);
            }
            else if (labelResId == R.string.tab_coupons) {
                Intent intent = new Intent(homeActivity, CouponList.class);
                intent.putExtra("card_id", cardId);
                intent.putExtra("custom_name", label);
                homeActivity.startActivity(intent);
            }
            else if (labelResId == R.string.tab_credit) {
                Intent intent = new Intent(homeActivity, CreditList.class);
                intent.putExtra("card_id", cardId);
                intent.putExtra("custom_name", label);
                homeActivity.startActivity(intent);
            }
            else if (labelResId == R.string.tab_feed) {
                // Feed, notes and info switch tabs inside the host activity instead of starting a
                // new screen.
                homeActivity.pushTabAndSelect(1);
            }
            else if (labelResId == R.string.tab_order) {
                Intent intent = new Intent(homeActivity, ShopList.class);
                // ShopList receives the card id under the card_arg extra, while the other screens
                // receive card_id.
                intent.putExtra("card_arg", cardId);
                intent.putExtra("custom_name", label);
                homeActivity.startActivity(intent);
            }  else if (labelResId == R.string.tab_helpdesk) {
                Intent intent = new Intent(homeActivity, HelpdeskList.class);
                intent.putExtra("card_id", cardId);
                intent.putExtra("custom_name", label);
                homeActivity.startActivity(intent);
            }  else if ( labelResId == R.string.tab_booking) {
                Intent intent = new Intent(homeActivity, BookingActivity.class);
                intent.putExtra("card_id", cardId);
                intent.putExtra("custom_name", label);
                homeActivity.startActivity(intent);
            }else if (labelResId == R.string.tab_notes) {
                homeActivity.pushTabAndSelect(2);
            }else if (labelResId == R.string.tab_info) {
                homeActivity.pushTabAndSelect(9);
            }else{
                // A fallback item with no URL is ignored.
                if(url==null||url.isEmpty()){
                    return;
                }
                // The tab intent is built before the package is known; the package is set on it
                // only if one is found.
                CustomTabsIntent tabsIntent =
                        new CustomTabsIntent.Builder().setShareState(CustomTabsIntent.SHARE_STATE_ON).setColorScheme(CustomTabsIntent.COLOR_SCHEME_LIGHT).
                                setShowTitle(true).
                                build();
                CardHomeActivity context = this.homeActivity;
                Uri uri = Uri.parse(url);
                String packageName = HomeFeedFragment.customTabPackage;
                if (HomeFeedFragment.customTabPackage == null) {
                    PackageManager packageManager = context.getPackageManager();

                    // Get default VIEW intent handler.
                    Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
                    // The package that handles a plain web VIEW intent by default is a candidate
                    // preferred over the fixed list below.
                    ResolveInfo defaultViewHandlerInfo = packageManager.resolveActivity(activityIntent, 0);
                    String defaultViewHandlerPackageName = null;
                    if (defaultViewHandlerInfo != null) {
                        defaultViewHandlerPackageName = defaultViewHandlerInfo.activityInfo.packageName;
                    }

                    // Get all apps that can handle VIEW intents.
                    List<ResolveInfo> resolvedActivityList = packageManager.queryIntentActivities(activityIntent, 0);
                    List<String> packagesSupportingCustomTabs = new ArrayList<>();
                    // Keeps only packages that can both show a web page and expose the custom tabs
                    // connection service.
                    for (ResolveInfo info : resolvedActivityList) {
                        Intent serviceIntent = new Intent();
                        serviceIntent.setAction(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
                        serviceIntent.setPackage(info.activityInfo.packageName);
                        if (packageManager.resolveService(serviceIntent, 0) != null) {
                            packagesSupportingCustomTabs.add(info.activityInfo.packageName);
                        }
                    }

                    // Now packagesSupportingCustomTabs contains all apps that can handle both VIEW intents
                    // and service calls.
                    if (packagesSupportingCustomTabs.isEmpty()) {
                        // Selection order: no candidates leaves null, a single candidate wins,
                        // then the default handler if it is a candidate and no specialized handler
                        // exists, then a fixed list of browser packages in order; if none of these
                        // match, the field stays null.
                        HomeFeedFragment.customTabPackage = null;
                    } else if (packagesSupportingCustomTabs.size() == 1) {
                        HomeFeedFragment.customTabPackage =  packagesSupportingCustomTabs.get(0);
                    } else if (!TextUtils.isEmpty(defaultViewHandlerPackageName)
                            && !hasSpecializedHandler(context, activityIntent)
                            && packagesSupportingCustomTabs.contains(defaultViewHandlerPackageName)) {
                        HomeFeedFragment.customTabPackage =  defaultViewHandlerPackageName;
                    } else if (packagesSupportingCustomTabs.contains("com.android.chrome")) {
                        HomeFeedFragment.customTabPackage = "com.android.chrome";
                    } else if (packagesSupportingCustomTabs.contains("com.chrome.beta")) {
                        HomeFeedFragment.customTabPackage = "com.chrome.beta";
                    } else if (packagesSupportingCustomTabs.contains("com.chrome.dev")) {
                        HomeFeedFragment.customTabPackage = "com.chrome.dev";
                    } else if (packagesSupportingCustomTabs.contains("com.google.android.apps.chrome")) {
                        HomeFeedFragment.customTabPackage = "com.google.android.apps.chrome";
                    }
                    packageName = HomeFeedFragment.customTabPackage;
                }

                // Without a custom-tab package, http and https URLs open in WebActivity and any
                // other scheme goes to the chooser dialog.
                if (packageName == null) {
                    if(uri.toString().startsWith("http://")||uri.toString().startsWith("https://")){
                        Intent intent = new Intent(context,WebActivity.class);
                        intent.putExtra("extra.url",uri.toString());
                        context.startActivity(intent);
                    }else{
                        showUnknownUrlDialog(context, uri);
                    }

                } else {
                    try {
                        // Pinning the package makes the launch fail with ActivityNotFoundException
                        // if that package cannot take it; the dialog is then shown instead.
                        tabsIntent.intent.setPackage(packageName);
                        tabsIntent.launchUrl(context, uri);
                    } catch (ActivityNotFoundException e) {
                        showUnknownUrlDialog(context, uri);
                    }

                }
            }
        }

    }
    @Override
    public void onRefresh() {
        // The refreshing flag keeps repeated calls from starting overlapping fetches; only
        // reloadData clears it.
        if(!refreshing){
            refreshing = true;
            OnlineCardTask task = new OnlineCardTask(getContext(),cardId,"fragmentrefresh");
            task.execute(0);
        }
    }
    @Override
    public void onDialogConfirmed() {

    }
    /**
     * Broadcasts a data-updated action, clears the refresh guard and rebuilds the grid. The grid
     * is rebuilt only once a view and a context exist, so a call made before onCreateView changes
     * only state.
     */
    public void reloadData(){
        if(getContext()!=null)
            ContextUtils.sendAction(getContext(),"com.synera.cards.client.DATA_UPDATED");
        if(refreshing)
            refreshing = false;
        if(onlineCard==null)
            onlineCard = new OnlineCard();
        if(rootView!=null&&getContext()!=null){
            onlineCard.id = this.cardId;
            setupRecycler();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        long time = System.currentTimeMillis();
        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        feedList = (RecyclerView)rootView.findViewById(R.id.feedlist);

        // Without arguments or a card id the grid is never built here, and setMenuVisibility also
        // skips loading while cardId is null.
        if(getArguments()!=null){
            cardId = getArguments().getString("arg_cardid");
            getArguments().getBoolean("arg_isowner",true);
            if(cardId!=null){
                reloadData();
                onRefresh();
            }
        }

        // Logs how many milliseconds the view took to create.
        Log.d("mm ctime",(System.currentTimeMillis()-time)+";");
        return rootView;
    }
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Each time the fragment's menu becomes visible with a context and a card id, the grid is
        // rebuilt and a new fetch is started.
        if(menuVisible&&getContext()!=null&&cardId!=null){
            reloadData();
            onRefresh();
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        context.getContentResolver();
        try{
            // Any other host leaves homeActivity null, which makes openItem do nothing.
            homeActivity = (CardHomeActivity) context;

        }catch (ClassCastException e){
            homeActivity = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-adds the decoration only after onStop has cleared it and only if the grid was built
        // before.
        if(adapter!=null&&feedList!=null)
            if(itemDecoration==null){
                setupRecycler();
            }
    }
    @Override
    public void onStop() {
        // Dropping the decoration here makes the next setupRecycler create one with the span count
        // for the current width.
        if(adapter!=null&&feedList!=null){
            feedList.removeItemDecoration(itemDecoration);
            itemDecoration = null;
        }
        super.onStop();
    }
}
