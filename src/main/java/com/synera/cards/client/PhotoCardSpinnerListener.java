/*
 * Spinner listener that passes the selected category's label and id to the photo card editor. Both
 * values are read from the category adapter at the same position.
 */
package com.synera.cards.client;

import android.view.View;
import android.widget.AdapterView;

final class PhotoCardSpinnerListener implements AdapterView.OnItemSelectedListener {
    final PhotoCardEdit activity;

    PhotoCardSpinnerListener(PhotoCardEdit activity) {
        this.activity = activity;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.updateCategory((String) activity.categoryAdapter.getItem(position), activity.categoryAdapter.getCategoryId(position));
    }

    /**
     * Clearing the selection changes nothing.
     */
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
