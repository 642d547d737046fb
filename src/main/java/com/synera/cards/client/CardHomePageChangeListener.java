/*
 * Keeps the home activity in step with the page selected in its ViewPager. It pushes
 * back-navigation history, collapses the app bar, refreshes the feed, hides the badge and updates
 * the bottom navigation bar. The constructor reads the pager positions it needs from the
 * activity's positionOfTab lookups once, and onPageSelected compares each new position against
 * them. currentPage holds the last selected position and is the value pushed onto tabHistory. The
 * scroll callbacks do nothing.
 */
package com.synera.cards.client;

import android.view.Menu;

import androidx.viewpager.widget.ViewPager;

import app.ui.HomeFeedFragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;

final class CardHomePageChangeListener implements ViewPager.OnPageChangeListener {
    final CardHomeActivity activity;
    int firstTab;
    int secondTab;
    int thirdTab;
    int currentPage;
    int refreshTab;
    int cardsTab;

    /**
     * The positions are read only here, so these fields keep the tab order as it was at
     * construction.
     */
    CardHomePageChangeListener(CardHomeActivity activity) {
        this.activity = activity;
        this.firstTab = activity.positionOfTab(9);
        this.secondTab = activity.positionOfTab(8);
        this.thirdTab = activity.positionOfTab(2);
        activity.positionOfTab(5);
        this.currentPage = 0;
        this.refreshTab = activity.positionOfTab(0);
        this.cardsTab = activity.positionOfTab(1);
    }



    public void onPageScrolled(int position, float arg1, int arg2) {
    }

    public void onPageScrollStateChanged(int state) {
    }

    public void onPageSelected(int position) {
        // Every page except firstTab asks the activity to refresh its information.
        if (this.firstTab != position) {
            activity.refreshInformation();
        }
        if (this.secondTab == position) {
            ((AppBarLayout) activity.findViewById(R.id.appbarlayout)).setExpanded(false);
        }
        if (this.thirdTab == position) {
            ((AppBarLayout) activity.findViewById(R.id.appbarlayout)).setExpanded(false);
        }
        // Example: moving from page 0 to page 2 with pageFlag false pushes 0, while selecting the
        // current page again pushes nothing.
        if (this.currentPage != position) {
            // While pageFlag is set it is cleared instead of pushing the previous page onto
            // tabHistory.
            if (activity.pageFlag) {
                CardHomeActivity.clearPageFlag(activity);
            } else {
                activity.tabHistory.push(this.currentPage);
            }
        }
        this.currentPage = position;
        if (position == this.refreshTab) {
            // The feed position is looked up again here. It must be non-negative and the fragment
            // must be found before its refresh runs.
            int feedTab = activity.positionOfTab(0);
            HomeFeedFragment feedFragment = (HomeFeedFragment) activity.findTabFragment(HomeFeedFragment.class, feedTab);
            if (feedTab >= 0 && feedFragment != null) {
                feedFragment.onRefresh();
            }
        }
        if (position == this.cardsTab) {
            CardHomeActivity.hideBadge(activity);
        }
        BottomNavigationView bottomBar = (BottomNavigationView) activity.findViewById(R.id.bottom_bar);
        // An IndexOutOfBoundsException from the menu lookups is caught and ignored.
        try {
            Menu mMenu = bottomBar.getMenu();
            // For a page the menu covers, every item is made checkable and the item whose id
            // equals the position is selected, and tabId follows. For a page past the menu's end,
            // every item loses checkability so none appears selected.
            if (position < mMenu.size() - 0) {
                for (int i = 0; i < mMenu.size() - 0; i++) {
                    mMenu.getItem(i).setCheckable(true);
                }
                if (mMenu.getItem(position - 0) != null) {
                    bottomBar.setSelectedItemId(position - 0);
                    activity.tabId = activity.tabIdAt(position);
                    return;
                }
                return;
            }
            for (int i = 0; i < mMenu.size() - 0; i++) {
                mMenu.getItem(i).setCheckable(false);
            }
        } catch (IndexOutOfBoundsException ex) {
        }
    }
}
