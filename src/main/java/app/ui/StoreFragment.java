/*
 * Shows an online card store as a recycler list that is filled by loaders and can run in a
 * featured mode or an all-cards mode. onCreateView builds the views and calls reload, which starts
 * a loader whose callbacks (InitialLoaderCallbacks in featured mode, the fragment itself
 * otherwise) build the adapter and may start a nearby load. Later pages and searches restart that
 * same loader id through loadPage, so the shared loading, nearMode and searching flags decide
 * which results are accepted. Subscription results from dialogs, tasks and WebActivity are pushed
 * back into the adapter.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.synera.cards.client.R;
import com.synera.cards.client.StoreActivity;
import com.synera.cards.client.WebActivity;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.view.MyRecyclerView;

import java.util.ArrayList;

import app.adapter.OnlineCardsAdapter;
import app.config.ApiConfig;
import app.loaders.OnlineCardLoader;
import app.task.OnlineCardTask;
import app.task.SubscribeTask;
import app.util.CardApi;
import app.util.ContextUtils;
import app.util.LocationTracker;

/**
 * The fragment is the page listener and subscribe listener that it hands to its own adapter in
 * all-cards mode, and it is the loader callback used for those pages.
 */
public class StoreFragment extends AnalyticsFragment implements LoaderManager.LoaderCallbacks, OnlineCardsAdapter.PageRequestListener, SubscribeTask.SubscribeListener, LocationTracker.LocationCallback {
    private ProgressDialog progressDialog;
    private Activity activity;

    public interface OnlineCardListener {
    }

    private MyRecyclerView recyclerView;
    private LoaderManager loaderManager;
    /**
     * True while a fragment-driven load is in flight; loadNearby and loadPage do nothing while it
     * is set, and a failed load leaves it set.
     */
    boolean loading = false;
    /**
     * Offset of the page most recently requested by either loadPage method.
     */
    int offset = 0;
    /**
     * Passed unchanged as the sort argument to every OnlineCardLoader built here.
     */
    private String sortKey = "0";
    private OnlineCardsAdapter adapter;
    /**
     * True for the featured view; the all-cards fragment opened from the list sets it to false
     * before it is shown.
     */
    private boolean feature = true;
    /**
     * Id of the main list loader; reload destroys the old id and increments it, so the first
     * reload uses id 1.
     */
    private int loaderId = 0;
    private String keyword = null;
    private OnlineCardListener listener;
    private View listProgressLayout;
    private View listProgress;
    private View listError;
    private View reconnectView;
    /**
     * Set while the nearby loader runs; onLoadFinished then skips showing results, and
     * onCreateLoader uses offset -1 for a near request.
     */
    private boolean nearMode = false;
    /**
     * Id of the nearby loader, kept so loadNearby can destroy the previous one before starting
     * again.
     */
    int nearLoaderId = 0;
    private ProgressBar storeProgress;
    private TextView storeMsg;
    private Button reconnectButton;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        ArrayList cards = (ArrayList) data;
        if (loading) {
            loading = false;
            OnlineCardsAdapter onlineCardsAdapter = this.adapter;
            // No adapter yet, or a different one on the list, means this is the first page: build
            // the adapter on success or show the error state on failure.
            if (onlineCardsAdapter == null || recyclerView.getAdapter() != onlineCardsAdapter) {
                if (cards != null) {
                    showState(1);
                    this.recyclerView.setVisibility(View.VISIBLE);
                    OnlineCardsAdapter newAdapter = new OnlineCardsAdapter(getActivity(), cards, this, this, this.feature);
                    this.adapter = newAdapter;
                    this.recyclerView.setAdapter(newAdapter);
                    if (ContextUtils.getLatitude(getContext()) < 900) loadNearby();
                    return;
                }
                // fail
                this.loading = true;
                if (this.adapter == null) {
                    loader.reset();
                }
                showState(2);
                return;
            }
            // Pages that finish during a nearby load are not shown.
            if (!nearMode) {
                showState(1);
                this.recyclerView.setVisibility(View.VISIBLE);
                showResults(((OnlineCardLoader) loader).keyword, cards);
            }
        }
    }

    /**
     * Forwards to the adapter's releasePayment; does nothing before the first page has built an
     * adapter.
     */
    public void refresh() {
        OnlineCardsAdapter onlineCardsAdapter = adapter;
        if (onlineCardsAdapter != null) onlineCardsAdapter.releasePayment();
    }

    public boolean isFeature() {
        return feature;
    }

    /**
     * Starts the nearby-cards loader, only in featured mode and only while no other load is
     * running. Its results are handled by NearbyLoaderCallbacks and appended to the adapter.
     */
    public void loadNearby() {
        if (!feature || loading) return;
        loading = true;
        nearMode = true;
        Bundle bundle = new Bundle();
        bundle.putString("near", "yo");
        if (recyclerView != null) {
            showReconnect();
        }
        if (loaderManager == null) {
            loaderManager = getLoaderManager();
        }
        if (nearLoaderId != 0) {
            loaderManager.destroyLoader(nearLoaderId);
        }
        // Offsets the id from the list loader so both can exist at once; with loaderId 1 the
        // nearby loader uses 10001.
        nearLoaderId = loaderId + 10000;
        loaderManager.initLoader(nearLoaderId, bundle, new NearbyLoaderCallbacks());
    }

    /**
     * Opens WebActivity for a card with request code 200, which onActivityResult recognises.
     */
    public void openCardPage(String cardId) {
        Intent intent = new Intent(this.activity, WebActivity.class);
        intent.putExtra("extra.id", cardId);
        startActivityForResult(intent, 200);
    }

    /**
     * Clears the adapter, shows the spinner, and replaces the list loader with a fresh id, which
     * forces a first-page load at offset 0 with the current keyword. Needs loaderManager set, as
     * onCreateView does before calling it.
     */
    public void reload() {
        adapter = null;
        storeProgress.setVisibility(View.VISIBLE);
        storeMsg.setVisibility(View.GONE);
        reconnectButton.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        loading = true;
        Bundle bundle = new Bundle();
        bundle.putString("keyword", this.keyword);
        bundle.putInt("offset", 0);
        if (this.loaderId != 0) {
            loaderManager.destroyLoader(this.loaderId);
        }
        this.loaderId++;
        if (this.feature) {
            loaderManager.initLoader(this.loaderId, bundle, new InitialLoaderCallbacks(getActivity(), this));
        } else {
            loaderManager.initLoader(this.loaderId, bundle, this);
        }
    }

    /**
     * Safe to call before the views exist; the adapter is only updated when one has been built.
     */
    public void setFeature(boolean featured) {
        feature = featured;
        OnlineCardsAdapter onlineCardsAdapter = adapter;
        if (onlineCardsAdapter != null) {
            onlineCardsAdapter.setShowAll(featured);
        }
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
        OnlineCardsAdapter onlineCardsAdapter = this.adapter;
        if (onlineCardsAdapter != null) {
            onlineCardsAdapter.setFilter(keyword);
        }
    }

    /**
     * Makes the next reload use loader id 789124 instead of 1.
     */
    public void resetLoaderId() {
        this.loaderId = 789123;
    }

    /**
     * 0 shows the spinner, 1 shows the list and hides the spinner and message, and 2 shows the
     * message and reconnect button but only while no adapter exists; any other value changes
     * nothing.
     */
    public final void showState(int state) {
        if (state == 0) {
            storeProgress.setVisibility(View.VISIBLE);
            storeMsg.setVisibility(View.GONE);
            reconnectButton.setVisibility(View.GONE);
            return;
        }
        if (state == 1) {
            recyclerView.setVisibility(View.VISIBLE);
            storeProgress.setVisibility(View.GONE);
            storeMsg.setVisibility(View.GONE);
            reconnectButton.setVisibility(View.GONE);
            return;
        }
        if (state == 2 && adapter == null) {
            storeProgress.setVisibility(View.GONE);
            storeMsg.setVisibility(View.VISIBLE);
            reconnectButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void loadSubscribeSuccess(String cardId, String password) {
        OnlineCardsAdapter onlineCardsAdapter = this.adapter;
        if (onlineCardsAdapter != null) {
            onlineCardsAdapter.updateSubscription(2, cardId, true);
        }
    }

    @Override
    public void createProgress() {
        // Keeps only the most recent dialog, so dismisProgress closes that one.
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.onlinecard_progress));
    }

    @Override
    public void dismisProgress() {
        Dialog dialog = progressDialog;
        if (dialog != null) dialog.dismiss();
    }

    @Override
    public void confirmSMS(String ref, String code, String phone, String message) {
        // phone both fills the message text and is passed on to SmsConfirmListener. The listener
        // comes first in one constructor and last in the other.
        new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.MSG_SMS_CONFIRM_TITLE)).setMessage(getString(R.string.MSG_SMS_CONFIRM_MSG, phone)).setPositiveButton(getString(R.string.ok), new SmsConfirmListener(this, ref, code, phone, message)).setNegativeButton(getString(R.string.cancel), (d, w) -> dismisProgress()).show();
    }

    @Override
    public void showConsent(String cardId) {
    }

    @Override
    public void watingSMS(String cardId, String type, String mobile) {
        ContextUtils.cancelPaymentAlarm(getActivity());
        try {
            ((StoreActivity) getActivity()).startPayment(cardId, type, mobile);
        } catch (ClassCastException e) {
        }
    }

    /**
     * Shows the list footer in its loading form: progress visible, reconnect and error hidden.
     */
    final void showReconnect() {
        Log.d("mymy", "show reconnect");
        if (listProgressLayout != null) {
            listProgressLayout.setVisibility(View.VISIBLE);
            if (reconnectView != null) {
                reconnectView.setVisibility(View.GONE);
                listError.setVisibility(View.GONE);
            }
            if (listProgress != null) {
                this.listProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sends the confirmed card SMS when the dialog button is pressed, looking up the activity at
     * click time.
     */
    final class SmsConfirmListener implements DialogInterface.OnClickListener {
        String code;
        String message;
        String phone;
        String ref;
        SubscribeTask.SubscribeListener listener;

        public SmsConfirmListener(SubscribeTask.SubscribeListener subscribeListener, String ref, String code, String phone, String message) {
            this.listener = subscribeListener;
            this.ref = ref;
            this.code = code;
            this.phone = phone;
            this.message = message;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            // The call passes message before phone, the reverse of the constructor order.
            new CardApi(getActivity(), ApiConfig.DEFAULT).sendCardSms(this.listener, this.ref, this.code, this.message, this.phone);
        }
    }

    /**
     * Same SMS send as SmsConfirmListener, but with a context captured when the listener is built
     * instead of looked up at click time.
     */
    final class SmsRequestListener implements DialogInterface.OnClickListener {
        SubscribeTask.SubscribeListener listener;
        String message;
        String code;
        String phone;
        String ref;
        Context context;

        public SmsRequestListener(FragmentActivity context, String ref, String code, String phone, String message, SubscribeTask.SubscribeListener listener) {
            this.ref = ref;
            this.code = code;
            this.phone = phone;
            this.message = message;
            this.listener = listener;
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            new CardApi(context, ApiConfig.DEFAULT).sendCardSms(this.listener, ref, code, message, phone);
        }
    }

    @Override
    public void onResume() {
        Log.d("onfragment resume", "isfeature" + this.feature);
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 200 && intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String cardId = extras.getString("cardid");

                loadSubscribeSuccess(cardId, "");
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        try {
            this.listener = (OnlineCardListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnlineCardListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        Log.d("mymy loader", "load");
        String searchKeyword = bundle.getString("keyword");
        Log.d("mymy keyword1", "a:" + searchKeyword);
        String near = bundle.getString("near", "");
        if (!near.isEmpty()) {
            if (nearMode) {
                return new OnlineCardLoader(getActivity(), -1, searchKeyword, this.sortKey, false);
            }
            return new OnlineCardLoader(getActivity(), 0, searchKeyword, this.sortKey, feature);
        }
        return new OnlineCardLoader(getActivity(), bundle.getInt("offset"), searchKeyword, this.sortKey, feature);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("mymy", "onCreateView");
        View rootView = layoutInflater.inflate(R.layout.fragment_store, container, false);
        // The instance is retained across configuration changes, so fields such as loaderId and
        // adapter survive while the views are rebuilt here.
        setRetainInstance(true);
        this.recyclerView = rootView.findViewById(R.id.fragment_onlinecard);
        // The footer is inflated against the recycler for its layout params but not attached here.
        this.listProgressLayout = layoutInflater.inflate(R.layout.list_progress, this.recyclerView, false);
        this.listProgress = listProgressLayout.findViewById(R.id.list_progress);
        this.listError = listProgressLayout.findViewById(R.id.list_error);
        this.reconnectView = listProgressLayout.findViewById(R.id.activity_onlinecard_reconnect);
        reconnectView.setOnClickListener(new ClearInputClickListener(this));

        StoreFragment inst = this;

        storeProgress = rootView.findViewById(R.id.activity_store_progress);
        storeMsg = rootView.findViewById(R.id.activity_store_msg);
        reconnectButton = rootView.findViewById(R.id.activity_store_reconnect);
        reconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loading = false;
                showState(0);
                if (loaderManager != null) {
                    if (loaderManager == null) {
                        loaderManager = getLoaderManager();
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("keyword", null);
                    bundle.putInt("offset", 0);
                    inst.loaderId++;
                    loading = true;
                    if (feature) {
                        loaderManager.restartLoader(loaderId, bundle, new InitialLoaderCallbacks(getActivity(), inst));
                    } else {
                        loaderManager.restartLoader(loaderId, bundle, inst);
                    }
                }
            }
        });

        if (this.loaderManager == null) {
            this.loaderManager = getLoaderManager();
        }
        this.recyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long j) {
                int id = view.getId();
                if (feature && id == R.id.showall) {
                    FragmentTransaction beginTransaction = ((StoreActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                    beginTransaction.addToBackStack(null);
                    StoreFragment storeFragment = new StoreFragment();
                    storeFragment.setFeature(false);
                    storeFragment.resetLoaderId();
                    beginTransaction.replace(R.id.store_container, storeFragment, "allfragment");
                    beginTransaction.commit();
                    return;
                }
                // Assumes the adapter is built; the item comes from the adapter at the tapped
                // position.
                OnlineCard myCard = (OnlineCard) adapter.getItem(position);
                if (myCard.isSubscribed) {
                    openCardPage(myCard.id);
                } else {
                    new OnlineCardTask(getActivity(), myCard.id, myCard.selfSubscribe, "normal", myCard).execute(new Integer[]{0});
                }
            }
        });
        reload();
        return rootView;
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void loadPage(int pageOffset, String keyword) {
        Log.d("mymy loadNext", Integer.toString(pageOffset) + ";" + keyword);
        if (feature) {
            return;
        }
        if (!loading) {
            this.offset = pageOffset;
            loading = true;
            Bundle bundle = new Bundle();
            bundle.putInt("offset", pageOffset);
            if (keyword != null) bundle.putString("keyword", keyword);

            if (recyclerView != null) showReconnect();
            if (loaderManager == null) loaderManager = getLoaderManager();

            Log.d("mymy keyword0", "a:" + keyword);
            loaderManager.restartLoader(loaderId, bundle, this);
        }
    }

    /**
     * Applies a later page to the existing adapter, which must be non-null. An empty list marks
     * the keyword as fetched and hides the footer, and null shows the reconnect footer. Any other
     * list is added, and every case ends with a data refresh.
     */
    public final void showResults(String keyword, ArrayList cards) {
        if (cards != null && cards.size() == 0) {
            this.adapter.markFetched(keyword);
            View view = this.listProgressLayout;
            if (view != null) view.setVisibility(View.GONE);
        } else if (cards == null) {
            loading = false;
            Log.d("mymy", "show reconnect");
            View view2 = this.listProgressLayout;
            if (view2 != null) {
                view2.setVisibility(View.VISIBLE);
                Log.d("mymy1", "show reconnect");
                if (reconnectView != null) {
                    Log.d("mymy2", "show reconnect");
                    reconnectView.setVisibility(View.VISIBLE);
                    listError.setVisibility(View.VISIBLE);
                }
                View view3 = listProgress;
                if (view3 != null) view3.setVisibility(View.GONE);
            }
            // As in onLoadFinished, a failed page leaves loading true, which blocks further
            // loadPage calls.
            this.loading = true;
        } else {
            this.adapter.addCards(keyword, cards);
        }
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onLocation(double latitude, double longitude) {
    }

    public void markSubscribed(String cardId) {
        OnlineCardsAdapter onlineCardsAdapter = this.adapter;
        if (onlineCardsAdapter != null) {
            onlineCardsAdapter.updateSubscription(2, cardId, true);
        }
    }

    public void markUnsubscribed(String cardId) {
        OnlineCardsAdapter onlineCardsAdapter = adapter;
        if (onlineCardsAdapter != null) {
            onlineCardsAdapter.updateSubscription(0, cardId, false);
        }
    }

    /**
     * Handles the nearby loader started by loadNearby; the bundle is ignored and the loader always
     * uses offset -1 with no keyword.
     */
    final class NearbyLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        @Override
        public Loader onCreateLoader(int id, Bundle bundle) {
            return new OnlineCardLoader(getActivity(), -1, null, sortKey, false);
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            ArrayList cards = (ArrayList) data;
            nearMode = false;
            showState(1);

            if (adapter == null || cards == null) return;
            // Only the first three nearby cards are appended; a result of five cards becomes
            // three.
            if (cards.size() > 3) {
                cards = new ArrayList(cards.subList(0, 3));
            }
            adapter.appendCards(cards);
        }

        @Override
        public void onLoaderReset(Loader loader) {
        }
    }

    /**
     * Handles the first page in featured mode. The adapter it builds gets searchCallbacks as its
     * page listener, so later page and search requests go to SearchLoaderCallbacks rather than the
     * fragment.
     */
    final class InitialLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        Activity context;
        SubscribeTask.SubscribeListener listener;
        SearchLoaderCallbacks searchCallbacks;

        public InitialLoaderCallbacks(FragmentActivity context, SubscribeTask.SubscribeListener subscribeListener) {
            this.context = context;
            this.listener = subscribeListener;
            this.searchCallbacks = new SearchLoaderCallbacks();
        }

        @Override
        public Loader onCreateLoader(int id, Bundle bundle) {
            return new OnlineCardLoader(getActivity(), 0, null, sortKey, true);
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            ArrayList cards = (ArrayList) data;
            loading = false;
            if (cards != null) {
                showState(1);
                recyclerView.setVisibility(View.VISIBLE);
                // Builds the adapter from context and listener given at construction time, not
                // from the fragment's current activity.
                adapter = new OnlineCardsAdapter(context, cards, searchCallbacks, listener, feature);
                recyclerView.setAdapter(adapter);
                if (ContextUtils.getLatitude(getContext()) < 900) loadNearby();
            } else {
                loading = true;
                if (adapter == null) {
                    loader.reset();
                }
                showState(2);
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {
        }
    }

    /**
     * Loads search pages for the featured list on the fragment's current loaderId. Its searching
     * flag allows one search at a time and is cleared when results arrive.
     */
    final class SearchLoaderCallbacks implements LoaderManager.LoaderCallbacks, OnlineCardsAdapter.PageRequestListener {
        LoaderManager loaderManager;
        String query = null;
        boolean searching = false;

        @Override
        public void loadPage(int pageOffset, String keyword) {
            // Requests with a null keyword are ignored, so this path only runs searches.
            if (this.searching || keyword == null) return;
            this.query = keyword;
            offset = pageOffset;
            this.searching = true;
            Bundle bundle = new Bundle();
            bundle.putInt("offset", pageOffset);
            bundle.putString("keyword", keyword);
            if (recyclerView != null) {
                showReconnect();
            }

            Log.d("mymy keyword0", "a:" + keyword);
            LoaderManager loaderManager2 = this.loaderManager;
            // Every search restarts the loader with the new bundle, so earlier data is not reused.
            if (loaderManager2 == null) {
                this.loaderManager = getLoaderManager();
                this.loaderManager.restartLoader(loaderId, bundle, this);
                return;
            }
            loaderManager2.restartLoader(loaderId, bundle, this);
        }

        @Override
        public Loader onCreateLoader(int id, Bundle bundle) {
            return new OnlineCardLoader(getActivity(), bundle.getInt("offset"), bundle.getString("keyword"), sortKey, feature);
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            ArrayList cards = (ArrayList) data;
            this.searching = false;
            String currentQuery = this.query;
            // A cleared query does not show results; it clears the fragment keyword and the
            // adapter filter instead.
            if (currentQuery == null || currentQuery.isEmpty()) {
                setKeyword(null);
                return;
            }
            showState(1);
            recyclerView.setVisibility(View.VISIBLE);
            showResults(this.query, cards);
        }

        @Override
        public void onLoaderReset(Loader loader) {
        }
    }
}
