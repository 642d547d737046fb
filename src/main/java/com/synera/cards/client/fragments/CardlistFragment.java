/*
 * Shows a card list in a RecyclerView backed by CardListAdapter and passes taps to the host
 * activity through OnCardsSelectedListener, which onAttach requires the host to implement. The
 * adapter can be filtered by a category id or by suggestion text, and non-empty suggestion text
 * also starts an UnsubscribedCardsTask whose results come back through deliverCards. A pull to
 * refresh stores the sync time and asks CardApi for a sync. The "isnewlogin" preference chooses
 * between a waiting message with an immediate sync and the plain empty message, and suggest and
 * catId survive recreation through the saved instance state.
 */
package com.synera.cards.client.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.synera.cards.client.MycardsActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.view.MyRecyclerView;

import java.util.List;

import app.adapter.CardListAdapter;
import app.loaders.UnsubscribedCardsTask;
import app.ui.AnalyticsFragment;
import app.config.ApiConfig;
import app.util.CardApi;
import app.util.ContextUtils;

public class CardlistFragment extends AnalyticsFragment implements
        SwipeRefreshLayout.OnRefreshListener,
        UnsubscribedCardsTask.CardListCallback, CardListAdapter.CardPageListener {

    MyRecyclerView recyclerView;
    CardListAdapter adapter;
    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached.
     */
    CardlistFragment.OnCardsSelectedListener listener;
    public String suggest, catId;
    private View emptyView;
    private TextView emptyText;
    private ProgressBar progressBar;
    private View rootView;
    private Activity activity;
    private SwipeRefreshLayout swipeRefresh;
    private Snackbar snackbar;
    /**
     * Set by setCatId when the empty-state views are not there yet, and read by onCreateView to
     * show the empty message later.
     */
    boolean emptyPending = false;

    @Override
    public void onRefresh() {
        // If the host asks to suppress the indicator, the spinner is stopped at once, but the sync
        // below still runs.
        MycardsActivity cardsActivity = (MycardsActivity) getActivity();
        if (cardsActivity != null && cardsActivity.suppressRefreshIndicator) {
            stopRefreshing();
        }
        // The time is stored before the request goes out, so it records when the sync was asked
        // for.
        ContextUtils.setLastSync(System.currentTimeMillis(), getActivity());
        new CardApi(getActivity(), ApiConfig.CARD_API).requestSync();
    }

    public void stopRefreshing(){
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(false);
    }

    /**
     * Returns early when the id equals the current one, meaning both are non-null with the same
     * text or both are null. For example catId "5" and id "5" returns, while catId null and id "5"
     * falls through and filters. The adapter must already exist, and onCreateView creates it.
     */
    public void setCatId(String id) {
        if (id != null && catId != null) {
            if (catId.contentEquals(id))
                return;
        } else if (id == catId) {
            return;
        }
        catId = id;

        // Passing null as the text argument filters by category only.
        adapter.filter(catId,null);
        // With the views present, the empty message replaces the waiting one once no new login is
        // pending; without them, emptyPending defers it to onCreateView.
        if (emptyText != null && progressBar != null){
            if (!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isnewlogin", true)){
                emptyText.setText(R.string.emptycards);
                progressBar.setVisibility(View.GONE);
            }
        }else{
            emptyPending = true;
        }
    }

    /**
     * Uses the same early-return test as setCatId, so equal or both-null text changes nothing and
     * starts no load.
     */
    public void setSuggest(String text) {
        if (text != null && suggest != null) {
            if (text.contentEquals(suggest))
                return;
        } else if (suggest == text) {
            return;
        }
        suggest = text;

        adapter.filter(null, suggest);
        // Only non-empty text starts a server load in mode 0; clearing the text only refilters
        // locally.
        if (suggest != null && !suggest.isEmpty()) {
            loadCards(0, suggest);
        }
    }

    private void loadCards(int mode, String input) {
        // This fragment is the task's callback, and the input goes both to the constructor and to
        // execute.
        UnsubscribedCardsTask loadTask = new UnsubscribedCardsTask(activity, input, this, mode);
        loadTask.execute(input);
    }

    public void loadCardsIfPresent(int mode, String input) {
        if (input != null && !input.isEmpty()) {
            loadCards(mode, input);
        }
    }

    /**
     * Passes the loaded cards to the adapter; offset 0 replaces them, any other offset appends.
     */
    public void deliverCards(String text, List<OnlineCard> cards, int offset) {
        // Results that arrive before onCreateView has created the adapter are dropped.
        if (adapter != null) {
            if (offset == 0) {
                adapter.putOnlineCards(text, cards);
            } else {
                adapter.appendOnlineCards(text, cards, offset);
            }
        }
    }

    public void refreshAdapter() {
        adapter.refresh();
    }

    /**
     * Runs the load again for the current suggestion, and does nothing when it is null or empty.
     */
    public void reloadSuggest() {
        if (suggest != null && !suggest.isEmpty()) {
            loadCards(0, suggest);
        }
    }

    /**
     * Stops the refresh spinner, hides the progress bar and shows the empty message; progressBar
     * and emptyText must already have been set by onCreateView.
     */
    public void showEmptyState() {
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
        emptyText.setText(R.string.emptycards);
    }

    public interface OnCardsSelectedListener {
        void onCardSelected(int onlineStatus, String cardId, boolean isLocal, boolean showUsing);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

        try {
            // The cast makes a host without the interface fail at attach time with a clear
            // message, not at the first tap.
            listener = (OnCardsSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnCardsSelectedListener");
        }
    }

    /** Clear listener. */
    @Override
    public void onDetach() {
        super.onDetach();
        // The click handler checks for null, so taps after detaching reach no activity.
        listener = null;

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cardlist, container, false);
        recyclerView = (MyRecyclerView) rootView.findViewById(R.id.fragment_cardlist);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        ViewCompat.setNestedScrollingEnabled(recyclerView, true);

        emptyView = rootView.findViewById(R.id.empty_view);
        emptyText = (TextView) rootView.findViewById(R.id.empty_text);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.b_default, R.color.b_active_focused, R.color.b_active_pressed, android.R.color.white);
        progressBar = (ProgressBar) rootView.findViewById(R.id.activity_main_progress);
        recyclerView.setEmptyView(emptyView);
        // The preference defaults to true, so when no value is stored the screen shows the waiting
        // text and starts a sync right away.
        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isnewlogin", true)){
            emptyText.setText(R.string.MSG_WAITING);
            onRefresh();
        }else{
            progressBar.setVisibility(View.GONE);
        }
        // Applies an empty message that setCatId asked for before the views existed, but only once
        // the new-login flag is false.
        if (emptyPending){
            if (!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isnewlogin", true)){
                Log.d("mymy recieve", "success4");
                progressBar.setVisibility(View.GONE);
                emptyText.setText(R.string.emptycards);
            }
        }

        View listFrame = rootView.findViewById(R.id.listHeader);

        adapter = new CardListAdapter(getActivity().getApplicationContext());
        adapter.setPageListener(this);
        // On recreation the saved category and suggestion are applied again as separate filter
        // calls, category first; null or empty values are skipped.
        if (savedInstanceState != null) {
            suggest = savedInstanceState.getString("suggest");
            catId = savedInstanceState.getString("cat_id");
            if (catId != null && catId.length() > 0)
                adapter.filter(catId, null);
            if (suggest != null && suggest.length() > 0)
                adapter.filter(null, suggest);
        }

        recyclerView.setAdapter(adapter);
        recyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                if (listener != null) {
                    String cardId = adapter.getCardId(position);
                    String cardName = adapter.getCardName(position);
                    // The expired flag is passed on as showUsing.
                    boolean showUsing = adapter.isExpired(position);
                    boolean isLocal = adapter.isLocalPosition(position);
                    listener.onCardSelected(adapter.getOnlineStatus(position), cardId, isLocal, showUsing);
                }
            }
        });

        // Defaults to true, so the snackbar appears only when the preference is stored as false.
        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("profileComplete", true)) {
            dismissSnackbar();
        } else {
            showProfileSnackbar();
        }

        return rootView;
    }

    public void dismissSnackbar() {
        if (snackbar != null) {
            if (snackbar.isShown()){
                snackbar.dismiss();
            }
        }
    }

    public void showProfileSnackbar() {
        // The snackbar stays until it is dismissed or its action is tapped; dismissSnackbar only
        // hides it while it is showing.
        snackbar = Snackbar.make(rootView.findViewById(R.id.myCoordinatorLayout), R.string.prevent, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action requires the host to be a MycardsActivity.
                MycardsActivity a = (MycardsActivity) getActivity();
                a.openProfile();
            }
        });
        View snackbarView = snackbar.getView();
        // Removing the padding and changing the layout params makes the bar span the full width at
        // the top of the coordinator layout.
        snackbarView.setPadding(0, 0, 0, 0);

        CoordinatorLayout.LayoutParams params =
                (CoordinatorLayout.LayoutParams)snackbarView.getLayoutParams();
        params.gravity = Gravity.TOP;
        params.width = CoordinatorLayout.LayoutParams.MATCH_PARENT;
        snackbarView.setLayoutParams(params);

        snackbar.show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreateView.
        outState.putString("suggest", suggest);
        outState.putString("cat_id", catId);
    }
}
