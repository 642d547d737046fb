/*
 * RecyclerView with a vertical LinearLayoutManager that swaps visibility with a separate empty
 * view. It also passes ListView-style click listeners to adapters that implement the matching
 * interfaces. An observer on the current adapter calls updateEmptyView on changes, inserts and
 * removals. setAdapter moves that observer to the new adapter and re-applies stored listeners, so
 * listeners and the empty view may be set before or after the adapter.
 */
package com.synera.cards.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

public class MyRecyclerView extends RecyclerView {
    private View emptyView;
    private AdapterView.OnItemClickListener itemClickListener;
    private AdapterView.OnItemLongClickListener itemLongClickListener;
    {
        dataObserver = new AdapterDataObserver() {
            public final void onChanged() {
                updateEmptyView();
            }

            public final void onItemRangeInserted(int positionStart, int itemCount) {
                updateEmptyView();
            }

            public final void onItemRangeRemoved(int positionStart, int itemCount) {
                updateEmptyView();
            }
        };
    }

    private final AdapterDataObserver dataObserver;


    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setLayoutManager(new LinearLayoutManager(context));
        ItemAnimator itemAnim = this.getItemAnimator();
        // With change animations off, a changed item is rebound in place instead of cross-fading
        // between old and new holders.
        if (itemAnim instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator)itemAnim).setSupportsChangeAnimations(false);
        }
    }

    public MyRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setLayoutManager(new LinearLayoutManager(context));
        ItemAnimator itemAnim = this.getItemAnimator();
        if (itemAnim instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator)itemAnim).setSupportsChangeAnimations(false);
        }
    }

    /**
     * Acts only when both an empty view and an adapter are present. Zero items shows the empty
     * view and sets the list to GONE, and any other count does the reverse.
     */
    final void updateEmptyView() {
        if (this.emptyView != null && getAdapter() != null) {
            boolean isEmpty =  getAdapter().getItemCount() == 0;
            this.emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            this.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }
    }

    public final void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    public final void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
        if (getAdapter() != null) {
            // Adapters that do not implement ClickAdapter are skipped by catching the failed cast.
            // The listener stays stored for the next adapter passed to setAdapter.
            try {
                ((ClickAdapter) getAdapter()).setClickListener(this.itemClickListener);
            } catch (ClassCastException e) {
            }
        }
    }

    public final void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
        if (getAdapter() != null) {
            try {
                ((LongClickAdapter) getAdapter()).setLongClickListener(this.itemLongClickListener);
            } catch (ClassCastException e) {
            }
        }
    }

    public final boolean onTouchEvent(@NonNull MotionEvent event) {
        int action = event.getAction();
        return super.onTouchEvent(event);
    }

    public final void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        // The observer leaves the old adapter first, so that adapter no longer drives the empty
        // view. Passing null only detaches, and updateEmptyView then does nothing because
        // getAdapter is null.
        if (oldAdapter != null) oldAdapter.unregisterAdapterDataObserver(this.dataObserver);

        super.setAdapter(adapter);
        if (adapter != null) adapter.registerAdapterDataObserver(this.dataObserver);
        // Stored listeners reach only non-null adapters that implement the matching interface,
        // using the same cast-and-catch pattern as the setters.
        if (this.itemClickListener != null && adapter != null) {
            try {
                ((ClickAdapter) adapter).setClickListener(this.itemClickListener);
            } catch (ClassCastException e) {
            }
        }
        if (this.itemLongClickListener != null && adapter != null) {
            try {
                ((LongClickAdapter) adapter).setLongClickListener(this.itemLongClickListener);
            } catch (ClassCastException e) {
            }
        }
        updateEmptyView();
    }

    /**
     * Implemented by adapters that accept the item click listener, which MyRecyclerView hands over
     * in setOnItemClickListener and setAdapter.
     */
    public interface ClickAdapter {
        void setClickListener(AdapterView.OnItemClickListener listener);
    }

    public interface LongClickAdapter {
        void setLongClickListener(AdapterView.OnItemLongClickListener listener);
    }
}
