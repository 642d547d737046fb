/*
 * Shows the points screen for the current cardId, choosing between a web page and a native points
 * fragment. initViews reads the card's menu_config JSON from CardProvider and looks for the first
 * menu entry whose icon is "point"; if one is found, a PointTabListener receives its URI as
 * "ARG_URL", otherwise a PointsFragment is shown, and with an "arg_use_qr" extra a PointsFragment
 * is also put in the hidden container. Both fragments use the tag "mytags", so findTabFragment
 * returns one of them and refreshPoints tries both types. onResume registers a receiver for point
 * and logout broadcasts, replacing any earlier one, and onDestroy unregisters it and resets the
 * current card id.
 */
package com.synera.cards.client.newhome;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.appevents.AppEventsLogger;
import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.WelcomeActivity;
import com.synera.cards.client.providers.CardProvider;

import app.adapter.CardPagerAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.PointTabListener;
import app.ui.PointsFragment;

import app.util.ContextUtils;

public class PointList extends CardHomeActivity {

    BroadcastReceiver receiver;
    /**
     * Set only when initViews creates the web fragment in this instance; after a recreation that
     * finds an existing fragment it stays null.
     */
    private PointTabListener pointFragment = null;
    ProgressDialog progressDialog;

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(R.layout.activity_ccouponlist);
    }

    @Override
    protected void initViews() {

        Log.d("mymy","cardhomenew");

        Fragment frag = getSupportFragmentManager().findFragmentByTag("mytags");

        // The row is matched with "card_id LIKE ?" and cardId, and "limit 1" is appended to the
        // sort order so at most the first row is read.
        Cursor menuCursor = getContentResolver().query(CardProvider.CARDS_URI, new String[]{"menu_config"}, "card_id LIKE ?", new String[]{cardId}, "card_id asc limit 1");
        String menu_url = null;

        // A null cursor or an empty result leaves menu_url null, which selects the PointsFragment
        // paths below.
        if ( menuCursor != null && menuCursor.moveToNext() ) {

            String menu_config = menuCursor.getString(0);

            // look up the URL of the menu entry with the "point" icon
            if (menu_config != null && !menu_config.isEmpty() ) {

                try {
                    JSONArray menu = new JSONArray(menu_config);
                    int count = menu.length();
                    // Example:
                    // [{"name":"a","icon":"star","uri":"x"},{"name":"b","icon":"point","uri":"y"}]
                    // gives menu_url "y". An item missing "name", "icon" or "uri" throws
                    // JSONException, which ends the loop and leaves menu_url null.
                    for (int i = 0; i < count; i++) {
                        JSONObject menu_item = menu.getJSONObject(i);
                        String menu_name = menu_item.getString("name");
                        String menu_icon = menu_item.getString("icon");
                        String menu_uri = menu_item.getString("uri");
                        if ( menu_icon.contentEquals("point") ) {
                            menu_url = menu_uri;
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }

        // The cursor is closed whether or not a row was read.
        if ( menuCursor != null ) {
            menuCursor.close();
        }

        Intent intend = getIntent();
        Bundle bundle = null;
        bundle = new Bundle();
        // The bundle may carry a null URL, but it is attached only on the paths where menu_url is
        // non-empty.
        bundle.putString("ARG_URL", menu_url);

        FragmentTransaction ftxEx = null;
        FragmentTransaction ftx = null;

        String ss = intend.getStringExtra("custom_name");
        if (ss != null && !ss.isEmpty()) {
            getSupportActionBar().setTitle(intend.getStringExtra("custom_name"));
        }

        // Fragments are added only on a run where no "mytags" fragment exists yet, so a restored
        // activity keeps its fragments.
        if (frag == null) {
            String usemember = null;
            usemember = intend.getStringExtra("arg_use_qr");
            String myout = null;

            if ( usemember != null && !usemember.isEmpty()) {
                PointsFragment fragmentx = (PointsFragment) findTabFragment(PointsFragment.class, 0);

                if ( menu_url != null && !menu_url.isEmpty() ) {

                    // the points fragment goes into the hidden container, the web page is shown
                    ftxEx = getSupportFragmentManager().beginTransaction().add(R.id.container_hide, PointsFragment.newInstance(cardId, usemember), "mytags");

                    pointFragment = new PointTabListener();
                    pointFragment.setArguments(bundle);
                    ftx = getSupportFragmentManager().beginTransaction().add(R.id.container, pointFragment, "mytags");

                } else {

                    ftx = getSupportFragmentManager().beginTransaction().add(R.id.container, PointsFragment.newInstance(cardId, usemember), "mytags");

                }


            } else {

                if ( menu_url != null && !menu_url.isEmpty() ) {

                    pointFragment = new PointTabListener();
                    pointFragment.setArguments(bundle);
                    ftx = getSupportFragmentManager().beginTransaction().add(R.id.container, pointFragment, "mytags");

                } else {

                    // On this path the extra was null or empty, so the PointsFragment gets that
                    // same null or empty value.
                    myout = intend.getStringExtra("arg_use_qr");
                    ftx = getSupportFragmentManager().beginTransaction().add(R.id.container, PointsFragment.newInstance(cardId, myout), "mytags");

                }

            }

            pagerAdapter = new CardPagerAdapter(getSupportFragmentManager());

            // Neither transaction is committed once the fragment manager is destroyed; when both
            // exist, the hidden PointsFragment is committed first.
            if ( !getSupportFragmentManager().isDestroyed() ) {

                if ( ftxEx != null ) {
                    ftxEx.commit();
                }

                if ( ftx != null ) {
                    ftx.commit();
                }

            }

        }

    }

    @Override
    protected Fragment findTabFragment(Class cls, int position) {
        try {
            return (Fragment) cls.cast(
                    getSupportFragmentManager().findFragmentByTag("mytags"));
        } catch (ClassCastException e) {
        }
        return null;
    }

    @Override
    public int positionOfTab(int pos) {

        return 0;
    }

    @Override
    public void createProgress() {

        try {
            progressDialog = new ProgressDialog(PointList.this);
            progressDialog.setMessage(PointList.this.getString(R.string.MSG_WAITING));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
        }

    }

    @Override
    public void dismisProgress() {

        // The web fragment is refreshed before the dialog closes, and only when this instance
        // created it.
        if ( pointFragment != null ) {
            pointFragment.refresh();
        }

        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        extrasEnabled = false;

        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public void onDestroy() {

        // The shared current card id is reset before the receiver is removed and the base class is
        // torn down.
        CardHomeActivity.resetCurrentCardId();

        if ( receiver != null ) {
            unregisterReceiver(receiver);
            receiver = null;
        }

        super.onDestroy();

    }

    @Override
    protected void onResume() {

        super.onResume();

        AppEventsLogger.activateApp(getApplication());
        supportInvalidateOptionsMenu();

        // The filter matches the three point actions and the logout action.
        IntentFilter filter = new IntentFilter();
        filter.addAction("updatepoint");
        filter.addAction("dismiss_point");
        filter.addAction("confirm_point");
        filter.addAction(logoutAction);
        filter.addCategory(getString(R.string.account_authority));

        // Removes the receiver from an earlier onResume, so resuming again does not leave two
        // receivers registered.
        if ( receiver != null ) {
            unregisterReceiver(receiver);
        }

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                final String action = intent.getAction();
                if (action.contentEquals(logoutAction)) {
                    // On logout the welcome screen is started before the session is cleared and
                    // this activity closes.
                    startActivity(new Intent(PointList.this, WelcomeActivity.class));
                    ContextUtils.logOutAndRestart();
                    finish();
                } else if (action.contentEquals("dismiss_point")) {
                    // nothing to do
                } else if (action.contentEquals("updatepoint")) {
                    // Reloads whichever of the two point fragments is currently tagged "mytags".
                    refreshPoints();
                } else if (action.contentEquals("confirm_point")) {
                    // Closing on "confirm_point" uses a custom exit animation instead of the
                    // default one.
                    finish();
                    overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
                }

            }

        };

        registerReceiver(receiver, filter);

    }

    @Override
    protected void refreshPoints() {

        PointsFragment pointsFragment = (PointsFragment) findTabFragment(PointsFragment.class, 0);

        if ( pointsFragment != null ) {
            pointsFragment.reloadHistory();
        }

        PointTabListener fragment = (PointTabListener) findTabFragment(PointTabListener.class, 0);

        if ( fragment != null ) {
            fragment.refresh();
        }

    }

}
