/*
 * Grid layout manager that always reports auto-measure as enabled, so the RecyclerView measures
 * itself from its children.
 */
package com.synera.cards.client.view

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

class NestedGridLayoutManager(context: Context?, spanCount: Int) : GridLayoutManager(context, spanCount) {
    override fun isAutoMeasureEnabled(): Boolean {
        return true
    }
}
