/*
 * DragSortListView remove callback that ignores every removal request and leaves the list data
 * untouched.
 */
package com.synera.cards.client;

import com.mobeta.android.dslv.DragSortListView;

final class NoOpRemoveListener implements DragSortListView.RemoveListener {
    NoOpRemoveListener() {
    }

    @Override
    public final void remove(int which) {
    }
}
