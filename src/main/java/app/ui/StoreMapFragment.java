/*
 * Shows a card's store map in a WebView that loads a store_map.php page. The page is chosen by an
 * explicit ooi argument, else the card's ooi_id, else its tags, with the last two looked up first
 * in the online cards table and then in the local one. Location tracking starts in onAttach; a fix
 * reloads the page with lat, lon and locale, then stops tracking. requestPan asks for a new fix
 * and sets movePending so that the next finished page load calls the page's moveTo. The page calls
 * back through the "android" JavaScript bridge, where onData builds a chooser offering a share
 * link and map apps.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import app.config.ApiConfig;
import app.util.ContextUtils;
import app.util.LocationTracker;

import com.synera.cards.client.BranchesActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.providers.CardProvider;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives location fixes from LocationTracker through onLocation.
 */
public class StoreMapFragment extends AnalyticsFragment implements LocationTracker.LocationCallback

{
    private static StoreMapFragment instance;
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * ooi holds the "CARDOOI" argument and takes priority over ooiId; tags caches the result of
     * queryTags for building URLs.
     */
    String ooi = null,tags;
    private ContentResolver contentResolver;
    String ooiId;
    private LocationTracker locationTracker;
    /**
     * The last fix, stored by onLocation and read by onPageFinished when a pan is pending.
     */
    private double latitude, longitude;
    private Activity activity;
    View rootView;
    private String cardId;
    /**
     * Set by requestPan and cleared once onPageFinished has sent moveTo to the page.
     */
    private boolean movePending;

    /**
     * Reads the card's tags column from the online cards table, matched on _id. It falls back to
     * the local cards table, matched on card_id, when the result is null, the literal "null" or
     * empty. When several rows match, the last one wins.
     */
    private String queryTags() {
        Cursor c = contentResolver.query(
                CardProvider.CARDS_ONLINE_URI,
                new String[]{"tags"},
                String.format("%s like ?", "_id"),
                new String[]{cardId},
                null);
        String tags = "";
        while(c.moveToNext()) {
            tags = c.getString(0);
        }
        c.close();
        if (tags == null || tags.contentEquals("null") || tags.length()<1)
        {
            c = contentResolver.query(
                    CardProvider.CARDS_URI,
                    new String[]{"tags"},
                    String.format("%s like ?", "card_id"),
                    new String[]{cardId},
                    null);
            // Resets to "" so a fallback query with no rows returns an empty string rather than
            // the earlier "null" or null.
            tags="";
            while(c.moveToNext()) {
                tags = c.getString(0);
            }
            c.close();
        }
        return tags;
    }

    /**
     * The arguments are read back in onCreateView under "CARDID" and "CARDOOI". Each call returns
     * a new instance.
     */
    public static StoreMapFragment newInstance(String cardId, String ooiId) {
        StoreMapFragment instance = new StoreMapFragment();
        Bundle args = new Bundle();
        args.putString("CARDID", cardId);
        args.putString("CARDOOI", ooiId);
        instance.setArguments(args);
        return instance;
    }

    /**
     * The flag is set even without a tracker. The pan happens only after the fix reloads the page
     * and onPageFinished sees the flag: requestPan, then onLocation stores the coordinates and
     * loads the page, then onPageFinished sends moveTo.
     */
    public final void requestPan() {
        if (locationTracker != null) {
            locationTracker.requestLocation();
        }
        this.movePending = true;
    }

    @Override
    public final void onLocation(double latitude, double longitude) {
        // A fix that arrives before onCreateView has built the WebView is dropped, and tracking
        // keeps running.
        if (webView != null) {
            String url = "";
            // Priority is the ooi argument, then an ooiId longer than 4 characters, then tags
            // longer than 2 characters. For example, an ooiId of "1234" is skipped, and tags "ab"
            // are skipped as well.
            if (ooi!=null)
            {
                url = ApiConfig.baseUrl + "sites/all/modules/longdocard/card_v2/store_map.php?card_id=" + cardId + "&ooi=" + ooi;
            }
            else if (ooiId!=null&&ooiId.length()>4&&!ooiId.contentEquals("null"))
            {
                url = ApiConfig.baseUrl + "sites/all/modules/longdocard/card_v2/store_map.php?card_id=" + cardId + "&ooi=" + ooiId;
            }
            else if (tags!=null&&tags.length()>2&&!tags.contentEquals("null"))
            {
                url = ApiConfig.baseUrl + "sites/all/modules/longdocard/card_v2/store_map.php?card_id=" + cardId + "&tag=" + Uri.encode(tags);
            }
            url += "&lat=" + latitude + "&lon=" + longitude + "&locale=" + ContextUtils.getLanguage2(StoreMapFragment.this.getContext());
            webView.loadUrl(url);
            // loadUrl returns before the page finishes, so these values are in place by the time
            // onPageFinished reads them.
            this.latitude = latitude;
            this.longitude = longitude;
            if (this.locationTracker != null) {
                this.locationTracker.stopTracking();
            }
        }
    }

    public final void onAttach(Activity activity) {
        this.activity = activity;
        // Stops any earlier tracker before replacing it, so only one tracker delivers fixes to
        // this fragment.
        if (this.locationTracker != null) {
            this.locationTracker.stopTracking();
        }
        this.locationTracker = new LocationTracker(this.activity, this);
        this.locationTracker.requestLocation();
        super.onAttach(activity);
    }

    public final void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        // Without this call, onPrepareOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        contentResolver = getActivity().getContentResolver();
        // rootView survives view recreation. A View can have only one parent, so it is detached
        // from its old container before being returned again.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        } else {
            this.rootView = layoutInflater.inflate(R.layout.fragment_mmap, viewGroup, false);
        }
        this.cardId = getArguments().getString("CARDID");
        this.ooi = getArguments().getString("CARDOOI");
        // The WebView is set up and loaded only once; later calls return the same view with its
        // page already loaded.
        if (this.webView == null) {
            this.webView = rootView.findViewById(R.id.maplayout);
            this.progressBar = rootView.findViewById(R.id.ProgressBarWeb);
            // Remote debugging of page content is turned on only when the app is built debuggable.
            WebView.setWebContentsDebuggingEnabled((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            WebSettings settings = this.webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setCacheMode(2);
            settings.setBuiltInZoomControls(false);
            settings.setUseWideViewPort(false);
            settings.setSupportZoom(false);
            settings.setSupportMultipleWindows(false);
            settings.setDomStorageEnabled(true);
            // Exposes this fragment to page script as window.android. Only methods marked
            // @JavascriptInterface, here onData, are callable from the page.
            webView.addJavascriptInterface(this, "android");
            // Cached here so onLocation can reuse it without querying the provider again.
            tags = queryTags();
            Cursor c = contentResolver.query(
                    CardProvider.CARDS_ONLINE_URI,
                    new String[]{"ooi_id"},
                    String.format("%s like ?", "_id"),
                    new String[]{cardId},
                    null);
            ooiId = null;
            while(c.moveToNext()) {
                ooiId = c.getString(0);
            }
            c.close();
            // Same fallback as queryTags: the local table is tried when the online ooi_id is null,
            // the literal "null" or empty.
            if (ooiId == null || ooiId.contentEquals("null") || ooiId.length()<1)
            {
                c = contentResolver.query(
                        CardProvider.CARDS_URI,
                        new String[]{"ooi_id"},
                        String.format("%s like ?", "card_id"),
                        new String[]{cardId},
                        null);
                ooiId="";
                while(c.moveToNext()) {
                    ooiId = c.getString(0);
                }
                c.close();
            }

            // The first load has no coordinates; lat and lon are added only by onLocation.
            String url = "";
            String locale = ContextUtils.getLanguage2(StoreMapFragment.this.getContext());
            if (ooi!=null)
            {
                url = ApiConfig.baseUrl + "sites/all/modules/longdocard/card_v2/store_map.php?card_id=" + cardId + "&ooi=" + ooi + "&locale=" +locale;
            }
            else if (ooiId!=null&&ooiId.length()>4&&!ooiId.contentEquals("null"))
            {
                url = ApiConfig.baseUrl + "sites/all/modules/longdocard/card_v2/store_map.php?card_id=" + cardId + "&ooi=" + ooiId + "&locale=" +locale;
            }
            else if (tags!=null&&tags.length()>2&&!tags.contentEquals("null"))
            {
                url = ApiConfig.baseUrl + "sites/all/modules/longdocard/card_v2/store_map.php?card_id=" + cardId + "&tag=" + Uri.encode(tags) + "&locale=" +locale;
            }
            Log.d("show map",url);
            // Gives WebView a directory under the app's files directory in which to keep
            // geolocation data.
            settings.setGeolocationDatabasePath(getActivity().getFilesDir().getPath());
            settings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.0.3; de-ch; HTC Sensation Build/IML74K) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
            this.webView.loadUrl(url);
            this.webView.setWebChromeClient(new WebChromeClient(){
                public void onProgressChanged(WebView webView, int progress) {
                    // WebView reports progress as 0 to 100, which is fed straight into the bar.
                    progressBar.setProgress(progress);
                    super.onProgressChanged(webView, progress);
                }
            });
            this.webView.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView webView, String url) {
                    // The bar is shown again by onPageStarted for each new load.
                    progressBar.setVisibility(View.GONE);
                    if (StoreMapFragment.this.movePending) {
                        StoreMapFragment.this.webView.loadUrl("javascript:moveTo({lon:" + StoreMapFragment.this.longitude + ",lat:" + StoreMapFragment.this.latitude + "})");
                        StoreMapFragment.this.movePending = false;
                    }
                }

                public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                    progressBar.setVisibility(View.VISIBLE);
                    super.onPageStarted(webView, url, bitmap);
                }

                // Every navigation the page attempts is handed to an external browsable app.
                // Returning true keeps the WebView on the map. Clearing the component and selector
                // leaves only implicit resolution. If no app can handle the URL, the error is
                // logged and the navigation is still suppressed.
                public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    viewIntent.setComponent(null);
                    viewIntent.setSelector(null);
                    try {
                        webView.getContext().startActivity(viewIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            // Keeps horizontal drags on the map from being intercepted by the parent view
            this.webView.setOnTouchListener(new View.OnTouchListener() {
                // Raw X position where the current gesture started.
                float startX = 0.0f;

                public final boolean onTouch(View view, MotionEvent motionEvent) {
                    try {
                        int actionMasked = motionEvent.getActionMasked();
                        // ACTION_DOWN: the parent is barred from intercepting from the very first
                        // event.
                        if (actionMasked == 0) {
                            StoreMapFragment.this.webView.getParent().requestDisallowInterceptTouchEvent(true);
                            this.startX = motionEvent.getRawX();
                        } else if (actionMasked == 1) {
                            StoreMapFragment.this.webView.getParent().requestDisallowInterceptTouchEvent(false);
                            this.startX = 0.0f;
                        } else if (actionMasked == 2) {
                            float rawX = motionEvent.getRawX();
                            if (Math.abs(this.startX - rawX) > ((float) ViewConfiguration.get(StoreMapFragment.this.activity).getScaledTouchSlop())) {
                                StoreMapFragment.this.webView.getParent().requestDisallowInterceptTouchEvent(true);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    // Returns false so the WebView still receives the event and can pan the map
                    // itself.
                    return false;
                }
            });
        }
        return rootView;
    }

    @JavascriptInterface
    public void onData(String data) {
        if (data != null && !data.isEmpty()) {
            try {
                JSONObject json = new JSONObject(data);
                // Example: lat "13.7", lon "100.5", name "A B", id "42", no showlevel gives
                // "geo:13.7,100.5?q=A%20B&ooiid=42". With showlevel, its value is also added as z.
                String geoUri = json.has("showlevel") ? String.format("geo:%s,%s?q=%s&z=%s&ooiid=%s", new Object[]{json.getString("lat"), json.getString("lon"), Uri.encode(json.getString("name")), json.getString("showlevel"), json.getString("id")}) : String.format("geo:%s,%s?q=%s&ooiid=%s", new Object[]{json.getString("lat"), json.getString("lon"), Uri.encode(json.getString("name")), json.getString("id")});
                String shareUrl = String.format("https://map.synera.com/p/%s", new Object[]{json.getString("id")});
                // When name_en exists and the locale is not "th", the English name is used and the
                // URI drops the zoom and ooiid parameters. Otherwise geoUri is used.
                Uri uri = Uri.parse((!json.has("name_en") || ContextUtils.getLanguage2(StoreMapFragment.this.getContext()).equalsIgnoreCase("th")) ? geoUri : String.format("geo:%s,%s?q=%s", new Object[]{json.getString("lat"), json.getString("lon"), Uri.encode(json.getString("name_en"))}));
                Intent viewIntent = new Intent("android.intent.action.VIEW", uri);
                PackageManager packageManager = getActivity().getPackageManager();
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareUrl);
                // Each app able to view the geo URI becomes a labelled entry aimed at that exact
                // activity.
                List<ResolveInfo> activities = packageManager.queryIntentActivities(viewIntent, 0);
                Intent[] labeledIntents = new Intent[activities.size()];
                for (int i = 0; i < activities.size(); i++) {
                    ResolveInfo resolveInfo = activities.get(i);
                    String packageName = resolveInfo.activityInfo.packageName;
                    Intent appIntent = new Intent("android.intent.action.VIEW", uri);
                    appIntent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                    labeledIntents[i] = new LabeledIntent(appIntent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon);
                }
                Intent chooser = Intent.createChooser(shareIntent, "Share");
                // These entries appear in the chooser alongside the share targets.
                chooser.putExtra("android.intent.extra.INITIAL_INTENTS", labeledIntents);
                startActivity(chooser);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_search:
                Intent intent = new Intent(getContext(), BranchesActivity.class);
                Bundle bundle = new Bundle();
                // Tags are queried fresh here rather than taken from the cached field.
                bundle.putString("tags",queryTags());
                bundle.putString("cardid",cardId);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.action_share:
                // Runs the page's getStore() and passes its result back into onData through the
                // bridge.
                webView.loadUrl("javascript:android.onData(getStore())");
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    public final void onPause() {
        // Stops location updates while the fragment is paused.
        if (this.locationTracker != null) {
            this.locationTracker.stopTracking();
        }
        super.onPause();
    }

    public final void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_search);
        // Refreshes the cached tags as well, and onLocation later reuses them.
        tags = queryTags();
        // Search is hidden when tags are shorter than 2 characters or "null". Tags of exactly 2
        // characters keep search visible even though onLocation will not use them for the URL.
        if (tags == null || tags.length() < 2 || tags.contentEquals("null")) {
            item.setVisible(false);
        }
    }

}
