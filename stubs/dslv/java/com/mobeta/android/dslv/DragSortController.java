/*
 * Stand-in for DragSortController (com.mobeta.android.dslv, not available here): the touch
 * listener of a DragSortListView. It lifts a row when the drag starts (on touch down or long
 * press, on the drag handle view, or anywhere on the row when no handle id is given), follows the
 * finger, and drops the row on release. With removing enabled in FLING_REMOVE mode, a sideways
 * fling on a row removes it; in CLICK_REMOVE mode a tap on the row's remove view does.
 */
package com.mobeta.android.dslv;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

public class DragSortController implements View.OnTouchListener {

    public static final int ON_DOWN = 0;
    public static final int ON_DRAG = 1;
    public static final int ON_LONG_PRESS = 2;

    public static final int CLICK_REMOVE = 0;
    public static final int FLING_REMOVE = 1;

    private final DragSortListView listView;
    private final GestureDetector detector;
    private int dragHandleId;
    private int dragInitMode;
    private int removeMode;
    private int clickRemoveId;
    private int flingHandleId;
    private boolean removeEnabled = false;
    private boolean sortEnabled = true;
    private int downPosition = AdapterView.INVALID_POSITION;
    private boolean downOnHandle;

    public DragSortController(DragSortListView dslv) {
        this(dslv, 0, ON_DOWN, FLING_REMOVE, 0, 0);
    }

    public DragSortController(DragSortListView dslv, int dragHandleId, int dragInitMode, int removeMode,
                              int clickRemoveId, int flingHandleId) {
        this.listView = dslv;
        this.dragHandleId = dragHandleId;
        this.dragInitMode = dragInitMode;
        this.removeMode = removeMode;
        this.clickRemoveId = clickRemoveId;
        this.flingHandleId = flingHandleId;
        this.detector = new GestureDetector(dslv.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                if (dragInitMode == ON_LONG_PRESS || (dragHandleId == 0 && dragInitMode == ON_DOWN)) {
                    startDrag();
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (dragInitMode == ON_DRAG && Math.abs(dy) > Math.abs(dx)) {
                    startDrag();
                }
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (removeEnabled && removeMode == FLING_REMOVE && !listView.isDragging()
                        && downPosition != AdapterView.INVALID_POSITION && Math.abs(vx) > Math.abs(vy) * 2) {
                    listView.removeItem(downPosition);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (removeEnabled && removeMode == CLICK_REMOVE && clickRemoveId != 0
                        && downPosition != AdapterView.INVALID_POSITION
                        && hitView(e, clickRemoveId)) {
                    listView.removeItem(downPosition);
                    return true;
                }
                return false;
            }
        });
    }

    public void setDragHandleId(int id) {
        this.dragHandleId = id;
    }

    public void setDragInitMode(int mode) {
        this.dragInitMode = mode;
    }

    public int getDragInitMode() {
        return dragInitMode;
    }

    public void setRemoveMode(int mode) {
        this.removeMode = mode;
    }

    public int getRemoveMode() {
        return removeMode;
    }

    public void setClickRemoveId(int id) {
        this.clickRemoveId = id;
    }

    public void setFlingHandleId(int id) {
        this.flingHandleId = id;
    }

    public void setRemoveEnabled(boolean enabled) {
        this.removeEnabled = enabled;
    }

    public boolean isRemoveEnabled() {
        return removeEnabled;
    }

    public void setSortEnabled(boolean enabled) {
        this.sortEnabled = enabled;
    }

    public boolean isSortEnabled() {
        return sortEnabled;
    }

    private boolean hitView(MotionEvent e, int id) {
        View row = listView.getChildAt(downPosition - listView.getFirstVisiblePosition());
        View target = row == null ? null : row.findViewById(id);
        if (target == null) return false;
        int[] listLoc = new int[2];
        int[] loc = new int[2];
        listView.getLocationOnScreen(listLoc);
        target.getLocationOnScreen(loc);
        float x = e.getX() - (loc[0] - listLoc[0]);
        float y = e.getY() - (loc[1] - listLoc[1]);
        return x >= 0 && x < target.getWidth() && y >= 0 && y < target.getHeight();
    }

    private void startDrag() {
        if (sortEnabled && downPosition != AdapterView.INVALID_POSITION && (dragHandleId == 0 || downOnHandle)) {
            listView.startDrag(downPosition - listView.getHeaderViewsCount());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (!listView.isDragEnabled()) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downPosition = listView.pointToPosition((int) ev.getX(), (int) ev.getY());
                downOnHandle = dragHandleId != 0 && downPosition != AdapterView.INVALID_POSITION && hitView(ev, dragHandleId);
                if (dragInitMode == ON_DOWN && downOnHandle) startDrag();
                break;
            case MotionEvent.ACTION_MOVE:
                if (listView.isDragging()) {
                    listView.dragTo((int) ev.getY());
                    detector.onTouchEvent(ev);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (listView.isDragging()) {
                    listView.dragTo((int) ev.getY());
                    listView.stopDrag(false);
                    detector.onTouchEvent(ev);
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (listView.isDragging()) listView.stopDrag(false);
                break;
            default:
                break;
        }
        detector.onTouchEvent(ev);
        return listView.isDragging();
    }
}
