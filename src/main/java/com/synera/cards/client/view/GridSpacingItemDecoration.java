/*
 * Adds even gaps around the items of a fixed-column RecyclerView grid. The dp spacing is turned
 * into pixels once at construction, and getItemOffsets splits it across each row so every item
 * gets the same total horizontal inset.
 */
package com.synera.cards.client.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int columns;
    private int spacing;
    private boolean leftToRight;

    public GridSpacingItemDecoration(Context context, int columns, int spacing) {
        final Resources resources = context.getResources();
        this.columns = columns;
        leftToRight = true;
        this.spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,spacing,resources.getDisplayMetrics());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // The column is the adapter position modulo columns, so the offsets line up only when each
        // item fills one span.
        int column = position % columns; // item column
        if (leftToRight) {
            // With 3 columns and 12 px spacing, columns 0, 1 and 2 get left 12, 8, 4 and right 4,
            // 8, 12, so each item's insets sum to 16 and both outer edges get the full 12.
            outRect.left = spacing - column * spacing / columns; // spacing - column * ((1f / spanCount) * spacing)
            outRect.right = (column + 1) * spacing / columns;    // (column + 1) * ((1f / spanCount) * spacing)
            if (position < columns) { // Top
                outRect.top = spacing;
            }
            outRect.bottom = spacing; // Bottom
        } else {
            outRect.left = (column) * spacing / columns;         // column * ((1f / spanCount) * spacing)
            (outRect).right = spacing - (column + 1) * spacing / columns;    // spacing - (column + 1) * ((1f /    spanCount) * spacing)
            if (position >= columns) outRect.top = spacing; // top edge
        }
    }
}
