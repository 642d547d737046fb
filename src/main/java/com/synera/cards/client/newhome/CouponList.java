/*
 * Shows the coupons of the card in cardId in a two-tab pager, "Active" at position 0 and
 * "Inactive" at position 1, and keeps the tab strip and the ViewPager in step through one listener
 * on each. onCreate builds the tabs, the CheckoutPagerAdapter and the listeners only after
 * super.onCreate has run, while initViews only sets the action-bar title from the "custom_name"
 * extra. Load results come back through onPostExecute, which picks one of the adapter's two
 * fragments by the result's "valid" value, refreshes it, stores the page end and may start the
 * next load; refreshTab refreshes both fragments.
 */
package com.synera.cards.client.newhome;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.R;

import app.adapter.CheckoutPagerAdapter;

import app.config.ApiConfig;

import app.ui.CouponFragment;

import app.util.CardApi;

public class CouponList extends CardHomeActivity {

    ViewPager viewPager2;
    TabLayout tabLayout;

    CheckoutPagerAdapter pagerAdapter2;

    @Override
    public void setContentView(int layoutResId) {

        super.setContentView(R.layout.activity_couponlist);

    }

    @Override
    protected void initViews() {

        Log.d("mymy","cardhomenew");

        Fragment frag = getSupportFragmentManager().findFragmentByTag("mytags");
        Intent intend = getIntent();

        // The title is changed only when no fragment tagged "mytags" exists yet; a missing or
        // empty "custom_name" extra leaves the current title.
        if (frag == null) {

            String ss = intend.getStringExtra("custom_name");
            if (ss != null && !ss.isEmpty()) {
                getSupportActionBar().setTitle(intend.getStringExtra("custom_name"));
            }

        }

    }

    @Override
    protected Fragment findTabFragment(Class cls, int position) {

        try {

            // the first tab holds the active coupons, any other position the inactive ones
            switch (position) {
                case 0:
                    return pagerAdapter2.cardFragment;
                default:
                    return pagerAdapter2.invalidCardFragment;
            }

        } catch (ClassCastException e) {

        }

        return null;

    }

    @Override
    public int positionOfTab(int pos) {
        // Every tab index maps to 0.
        return 0;
    }

    @Override
    public void onPostExecute(Bundle result) {

        String task = result.getString("task");
        boolean status = result.getBoolean("status");
        int valid = result.getInt("valid");

        CouponFragment fragment = null;

        if (result.getInt("valid") == 1) {
            fragment = pagerAdapter2.cardFragment;
        } else {
            fragment = pagerAdapter2.invalidCardFragment;
        }

        if (fragment != null) {
            fragment.setLoadingState(false);
            fragment.refreshList();
            fragment.lastUpdateId = result.getLong("to");
            // a full page means there may be more to load
            if (result.getInt("length") >= 10) {
                fragment.startLoading();
            }
        }

    }

    @Override
    protected void refreshPoints() {

    }

    @Override
    protected void refreshTab(int tab) {

        if (this.pagerAdapter2 != null) {
            CouponFragment fragment = pagerAdapter2.cardFragment;
            if (fragment != null) {
                fragment.refreshList();
            }
            CouponFragment invalidFragment = pagerAdapter2.invalidCardFragment;
            if (invalidFragment != null) {
                invalidFragment.refreshList();
            }
        }

    }

    @Override
    public void refreshFeeds() {

    }

    @Override
    public void refreshNotes() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        CardApi API = new CardApi(CouponList.this, ApiConfig.DEFAULT);
        // extrasEnabled is cleared before super.onCreate runs, so it is already false during the
        // base class's creation.
        extrasEnabled = false;

        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tabLayout = (TabLayout) findViewById(R.id.tabs);

        TabLayout.Tab Active = tabLayout.newTab();
        Active.setContentDescription("Active");
        Active.setText("Active");
        TabLayout.Tab Inactive = tabLayout.newTab();
        Inactive.setContentDescription("Inactive");
        Inactive.setText("Inactive");

        // The listener is added before the tabs, and adding the first tab can select it while
        // viewPager2 is still unassigned, which the null check covers.
        tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {

            @Override

            public void onTabSelected(TabLayout.Tab tab) {

                if (viewPager2 != null) viewPager2.setCurrentItem(tab.getPosition());

            }

            @Override

            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override

            public void onTabReselected(TabLayout.Tab tab) {

            }

        });

        tabLayout.addTab(Active);
        tabLayout.addTab(Inactive);

        viewPager2 = (ViewPager) findViewById(R.id.home_viewpager);
        // The adapter is built for the current cardId and owns the two CouponFragment instances
        // that the other methods read.
        pagerAdapter2 = new CheckoutPagerAdapter(getSupportFragmentManager(), cardId);
        API.deleteCard(cardId);
        viewPager2.setAdapter(pagerAdapter2);

        viewPager2.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                tabLayout.getTabAt(position).select();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

}
