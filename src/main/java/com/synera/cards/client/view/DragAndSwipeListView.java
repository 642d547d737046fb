package com.synera.cards.client.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.synera.cards.client.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A drag-and-drop sortable list (DragSortListView) whose rows can also be swiped sideways out of
 * the list. A swiped row slides out, its height folds to nothing, and then the SwipeItemFactory is
 * asked for the action of that position (which removes the row's data). An undo popup at the
 * bottom then offers to reverse the removals (SwipeItem.onSwipeDone); it hides itself after
 * undoHideDelay, or on the next touch after that when touchBeforeAutoHide is set.
 */
public class DragAndSwipeListView extends DragSortListView {

    /** An undoable removal: onSwipeDone puts the removed data back. */
    public abstract static class UndoAction {
        public abstract void onSwipeDone();
    }

    /** The action for one swiped-out row. */
    public abstract static class SwipeItem extends UndoAction {
    }

    /** Base of the swipe actions the list's owner writes. */
    public abstract static class SwipeAction extends SwipeItem {
        public SwipeAction() {
        }
    }

    /** Makes the action for the row at position; making it does the removal. */
    public interface SwipeItemFactory {
        SwipeItem create(int position);
    }

    interface DismissCallback {
        UndoAction onDismiss(int position);
    }

    /** A row that slid out and is folding away. */
    static final class PendingDismiss {
        final int position;
        final View swipedView;
        final View rowView;

        PendingDismiss(int position, View swipedView, View rowView) {
            this.position = position;
            this.swipedView = swipedView;
            this.rowView = rowView;
        }
    }

    /** Undo keeps only the latest removal. */
    static final int UNDO_SINGLE = 1;
    /** Undo keeps every removal since the popup appeared. */
    static final int UNDO_MULTI = 2;

    // Shared with the animation listeners of this package.
    final Object dismissLock = new Object();
    int dismissAnimationRefCount = 0;
    final List<View> animatedViews = new ArrayList<>();
    final List<PendingDismiss> pendingDismisses = new ArrayList<>();
    final List<UndoAction> undoActions = new ArrayList<>();
    DismissCallback dismissCallback;
    int undoStyle = UNDO_SINGLE;
    int undoMessageId = 0;
    float screenDensity = 1f;
    PopupWindow undoPopup;
    boolean touchBeforeAutoHide = true;
    Handler hideUndoHandler;
    long undoHideDelay = 5000;
    int touchCount = 0;
    boolean scrolling = false;

    private DragSortController dragController;
    private TextView undoText;
    private Button undoButton;
    private boolean swipeEnabled = false;
    private long animationTime = 200;
    private int slop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;
    private View downView;
    private boolean swiping = false;
    private VelocityTracker velocityTracker;
    private final View.OnTouchListener touchCounter = new ListTouchListener(this);

    public DragAndSwipeListView(Context context) {
        super(context);
    }

    public DragAndSwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragAndSwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // ---- setup, in the order the owner calls it ----

    public void setDragController(DragSortController controller) {
        this.dragController = controller;
    }

    public DragSortController getDragController() {
        return dragController;
    }

    public void enableDragSort() {
        setDragEnabled(true);
    }

    public void setSwipeItemFactory(final SwipeItemFactory factory) {
        this.dismissCallback = factory::create;
    }

    /** Turns swiping on and pauses it while the list is being scrolled. */
    public void initSwipe() {
        ViewConfiguration vc = ViewConfiguration.get(getContext());
        slop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        screenDensity = getResources().getDisplayMetrics().density;
        setOnScrollListener(new ScrollStateListener(this));
        swipeEnabled = true;
    }

    /** Removals go through the SwipeItemFactory; without one a swiped row comes back. */
    public void initSwipeActions() {
        pendingDismisses.clear();
        undoActions.clear();
    }

    public void initSwipeAnimation() {
        animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /** Builds the undo popup and its auto-hide. */
    public void initSwipeUndo() {
        Context context = getContext();
        int pad = (int) (12 * screenDensity);
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(pad, 0, pad / 2, 0);
        bar.setBackgroundColor(0xEE333333);
        undoText = new TextView(context);
        undoText.setTextColor(0xFFFFFFFF);
        bar.addView(undoText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        undoButton = new Button(context);
        undoButton.setId(R.id.elv_undo_button);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undo();
            }
        });
        bar.addView(undoButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        undoPopup = new PopupWindow(bar, ViewGroup.LayoutParams.WRAP_CONTENT,
                (int) (56 * screenDensity), false);
        hideUndoHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only the newest scheduled hide counts; older ones were overtaken by new removals.
                if (msg.what == undoMessageId) {
                    discardUndo();
                }
            }
        };
    }

    // ---- undo ----

    /** Reverses the kept removals, newest first, and hides the popup. */
    public void undo() {
        for (int i = undoActions.size() - 1; i >= 0; i--) {
            undoActions.get(i).onSwipeDone();
        }
        undoActions.clear();
        hideUndoPopup();
    }

    /** Keeps the removals for good and hides the popup. */
    public void discardUndo() {
        undoActions.clear();
        hideUndoPopup();
    }

    private void hideUndoPopup() {
        if (undoPopup != null && undoPopup.isShowing()) {
            undoPopup.dismiss();
        }
    }

    static void updatePopupText(DragAndSwipeListView lv) {
        int count = lv.undoActions.size();
        String text = count > 1
                ? lv.getResources().getString(R.string.elv_n_items_deleted, count)
                : lv.getResources().getString(R.string.elv_item_deleted);
        lv.undoText.setText(text);
    }

    static void updateButtonLabel(DragAndSwipeListView lv) {
        Resources res = lv.getResources();
        lv.undoButton.setText(lv.undoActions.size() > 1 ? res.getString(R.string.elv_undo_all)
                : res.getString(R.string.elv_undo));
    }

    // ---- swiping ----

    /** Slides the row at position (an adapter position) out of the list, as a swipe would. */
    public void slideOut(int position, boolean toRight) {
        View row = getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
        if (row != null) {
            slideOutView(row, row, position, toRight);
        }
    }

    private void slideOutView(final View view, final View rowView, final int position, boolean toRight) {
        synchronized (dismissLock) {
            animatedViews.add(view);
            dismissAnimationRefCount++;
        }
        ViewPropertyAnimator.animate(view)
                .translationX(toRight ? getWidth() : -getWidth())
                .alpha(0f)
                .setDuration(animationTime)
                .setListener(new SwipeAnimationEnd(position, view, rowView, this));
    }

    /** After the slide-out: folds the row's height away, then UndoDismissCallback removes it. */
    static void handleAnimationEnd(int position, View itemView, View otherView, DragAndSwipeListView lv) {
        final ViewGroup.LayoutParams lp = otherView.getLayoutParams();
        final int originalHeight = otherView.getHeight();
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(lv.animationTime);
        animator.addListener(new UndoDismissCallback(lv, otherView, originalHeight));
        animator.addUpdateListener(new HeightAnimationListener(lp, otherView));
        // Kept highest position first, so removing one row does not move the rows still pending.
        PendingDismiss pending = new PendingDismiss(position, itemView, otherView);
        int i = 0;
        while (i < lv.pendingDismisses.size() && lv.pendingDismisses.get(i).position > position) i++;
        lv.pendingDismisses.add(i, pending);
        animator.start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        touchCounter.onTouch(this, ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || dismissCallback == null || isDragging()) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (touchBeforeAutoHide && undoPopup != null && undoPopup.isShowing()) {
                    hideUndoHandler.sendMessageDelayed(hideUndoHandler.obtainMessage(undoMessageId), undoHideDelay);
                }
                downX = ev.getRawX();
                downY = ev.getRawY();
                int listPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
                downPosition = listPosition == INVALID_POSITION ? INVALID_POSITION : listPosition - getHeaderViewsCount();
                downView = listPosition == INVALID_POSITION ? null : getChildAt(listPosition - getFirstVisiblePosition());
                synchronized (dismissLock) {
                    if (downView != null && animatedViews.contains(downView)) downView = null;
                }
                if (downView != null && downPosition >= 0) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(ev);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null || scrolling) break;
                velocityTracker.addMovement(ev);
                float dx = ev.getRawX() - downX;
                float dy = ev.getRawY() - downY;
                if (!swiping && Math.abs(dx) > slop && Math.abs(dy) < Math.abs(dx) / 2) {
                    swiping = true;
                    requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    downView.setTranslationX(dx);
                    downView.setAlpha(Math.max(0f, 1f - 2f * Math.abs(dx) / Math.max(1, getWidth())));
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) break;
                boolean wasSwiping = swiping;
                float dx = ev.getRawX() - downX;
                velocityTracker.addMovement(ev);
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float vx = velocityTracker.getXVelocity();
                float vy = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean toRight = dx > 0;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && wasSwiping) {
                    if (Math.abs(dx) > getWidth() / 2f) {
                        dismiss = true;
                    } else if (Math.abs(vx) >= minFlingVelocity && vy < Math.abs(vx) && (vx > 0) == toRight) {
                        dismiss = true;
                    }
                }
                if (dismiss) {
                    slideOutView(downView, downView, downPosition, toRight);
                } else if (wasSwiping) {
                    ViewPropertyAnimator.animate(downView).translationX(0).alpha(1f).setDuration(animationTime).setListener(null);
                }
                velocityTracker.recycle();
                velocityTracker = null;
                swiping = false;
                downView = null;
                downPosition = INVALID_POSITION;
                if (wasSwiping) return true;
                break;
            }
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (hideUndoHandler != null) hideUndoHandler.removeCallbacksAndMessages(null);
        hideUndoPopup();
        super.onDetachedFromWindow();
    }
}
