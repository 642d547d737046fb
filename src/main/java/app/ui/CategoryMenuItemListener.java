/*
 * Turns a tapped item in the category popup back into a category id. It stores that id in the
 * fragment's view model as the shop-category filter, then makes the fragment observe the order
 * list again.
 */
package app.ui;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

final class CategoryMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    final OrderFragment fragment;
    CategoryMenuItemListener(OrderFragment f) {
        this.fragment = f;
    }
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // item id 0 is "ALL" (-1), other ids are the category id + 1
        int category = item.getItemId();
        if (category == 0) {
            category = -1;
        } else {
            --category;
        }

        if (fragment.viewModel != null) {
            // The category is passed as a string, so ALL is sent as "-1" and item 8 as "7".
            fragment.viewModel.setShopCategory(fragment.owner, String.valueOf(category));
            fragment.observeOrders();
        }
        return true;
    }
}
