/*
 * Lists the branches for one card in a BranchListFragment, titled with the card's name and
 * filtered by a debounced search box. The card id and tags come from the intent, or from saved
 * state on recreation, and are handed to the fragment. That fragment is found again by the
 * "storefragment" tag whenever a search runs. While resumed, a broadcast receiver closes the
 * activity on logout.
 */
package com.synera.cards.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.BranchListFragment;

import com.facebook.appevents.AppEventsLogger;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.ToolAppActivity;

public class BranchesActivity extends ToolAppActivity implements BranchListFragment.OnlineCardListener {

    private String tags;
    private String cardId;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    private BroadcastReceiver receiver;
    /**
     * These action strings are read once in onCreate and reused both to build the receiver's
     * filter and to match incoming actions.
     */
    private String updateLabel;
    private String dismissLabel;
    private String logoutLabel;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When tags was null at save time neither key was written, so both read back as null here.
        if (savedInstanceState != null) {
            tags = savedInstanceState.getString("tags");
            cardId = savedInstanceState.getString("cardid");
        } else {
            Intent intent = getIntent();
            tags = intent.getStringExtra("tags");
            cardId = intent.getStringExtra("cardid");
        }        updateLabel = getString(R.string.action_update_online);
        dismissLabel = getString(R.string.action_progress_dismiss);
        logoutLabel = getString(R.string.action_logout);
        setContentView(R.layout.activity_credit);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);



        ActionBar actionBar = getSupportActionBar();

        // The title is looked up first in the local cards provider by card_id, then in the online
        // cards provider by _id. It stays null when neither has a row.
        String title = null;
        Uri uri = CardProvider.CARDS_URI;
        String[] cardFileds = new String[]{"name"};
        String selection = "card_id LIKE ?";
        String[] selectArgs = new String[]{cardId};
        // The sort string also carries "limit 1", and only the first row is read in any case.
        String orderBy = "card_id asc limit 1";

        Cursor cursor = getContentResolver().query(uri, cardFileds, selection, selectArgs, orderBy);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            title = cursor.getString(0);
        }
        if (cursor != null) cursor.close();
        if (title == null) {
            uri = CardProvider.CARDS_ONLINE_URI;
            cardFileds = new String[]{"name"};
            selection = "_id LIKE ?";
            selectArgs = new String[]{cardId};
            orderBy = "_id asc limit 1";

            cursor = getContentResolver().query(uri, cardFileds, selection, selectArgs, orderBy);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                title = cursor.getString(0);
            }
            if (cursor != null) cursor.close();
        }

        actionBar.setTitle(title);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        BranchListFragment fragment = new BranchListFragment();
        fragment.setSearchArgs(tags, cardId);
        // Using replace means a recreated activity swaps in a fresh fragment rather than stacking
        // a second one. The tag is what the search code looks up.
        transaction.replace(R.id.store_container, fragment, "storefragment");
        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.branchs, menu);

        searchMenuItem = menu.findItem(R.id.action_search);
        searchMenuItem.setVisible(true);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        if (null != searchView) {
            // Expanding is always allowed, and collapsing the search view clears the filter by
            // searching with null.
            MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    BranchListFragment fragment = (BranchListFragment) getSupportFragmentManager().findFragmentByTag("storefragment");
                    fragment.search(null);
                    return true;
                }
            });
            searchView.setOnCloseListener(new SearchCloseListener());
            searchView.setOnQueryTextListener(new SearchQueryListener());
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the receiver registered in onResume.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(getApplication(), getString(R.string.facebook_adid));

        IntentFilter filter = new IntentFilter();
        filter.addAction(logoutLabel);
        filter.addAction(updateLabel);
        filter.addAction(dismissLabel);
        filter.addCategory(getString(R.string.account_authority));
        // Any receiver from an earlier resume is unregistered first, so repeated resumes never
        // leave two registered.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Logout closes the screen. Dismiss is matched but does nothing, and update is in
                // the filter but not handled.
                if (intent.getAction().contentEquals(logoutLabel)) {
                    finish();
                } else if (intent.getAction().contentEquals(dismissLabel)) {

                }
            }

        };
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (tags != null) {
            outState.putString("tags", tags);
            outState.putString("cardid", cardId);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Deferred search posted by SearchQueryListener; it does nothing if the fragment is gone by
     * the time it runs.
     */
    final class SearchRunnable implements Runnable {
        private String query;
        public SearchRunnable(String query) {
            super();
            this.query = query;
        }
        @Override
        public void run() {
            BranchListFragment fragment = (BranchListFragment) getSupportFragmentManager().findFragmentByTag("storefragment");
            if (fragment != null) fragment.search(query);
        }
    }

    /**
     * Debounces typing: each text change cancels the pending search and schedules a new one 1000
     * ms later. Typing "cafe" quickly therefore runs only one search, for "cafe".
     */
    final class SearchQueryListener implements SearchView.OnQueryTextListener  {

        private SearchRunnable pendingSearch = null;
        private Handler handler = new Handler();
        @Override
        public boolean onQueryTextChange(String newText) {
            // Changes that arrive while the search item is collapsed start no search.
            if ((null != searchMenuItem) && MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
                if (pendingSearch!=null) handler.removeCallbacks(pendingSearch);
                pendingSearch = new SearchRunnable(newText);
                handler.postDelayed(pendingSearch,1000);
            }
            // Returning false leaves default handling to the SearchView.
            return false;
        }

        /**
         * Submitting only clears focus; the search itself comes from the text-change path.
         */
        @Override
        public boolean onQueryTextSubmit(String query) {
            if (searchView!=null) {
                searchView.clearFocus();
            }
            return false;
        }
    }

}
