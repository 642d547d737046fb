/*
 * Tracks a two-finger rotation from MotionEvents. On each move it reports how much the angle of
 * the line between the two pointers changed since the previous move. The first pointer and the
 * most recent extra pointer are stored as indices, the line's previous endpoints are kept in the
 * center and touch fields, and each delta is wrapped into the range -180 to 180 degrees. Every
 * touch event must be passed through handleMotionEvent in order, since each move builds on the
 * stored state.
 */
package com.synera.cards.client;

import android.view.MotionEvent;

import androidx.annotation.NonNull;

public final class RotationGestureDetector {
    private static final int INVALID_POINTER_ID = -1;
    /**
     * centerX and centerY hold the previous primary point, and touchX and touchY the previous
     * secondary point; together they give the old angle.
     */
    private float centerX;
    private float centerY;

    private RotationListener listener;
    /**
     * Pointer index, not id, of the first finger, or -1 when none is down.
     */
    private int primaryPointer;

    private int secondaryPointer;
    private float touchX;
    private float touchY;
    private float rotationDelta;
    /**
     * Set when a pointer goes down, so the next move reports 0 and only seeds the stored
     * positions.
     */
    private boolean firstMove;

    public RotationGestureDetector(RotationListener rotationListener) {
        this.listener = rotationListener;
        primaryPointer = secondaryPointer = INVALID_POINTER_ID;
    }

    public void handleMotionEvent(@NonNull MotionEvent pEvent) {
        final int action = pEvent.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                centerX = pEvent.getX();
                centerY = pEvent.getY();
                primaryPointer = pEvent.findPointerIndex(pEvent.getPointerId(0));
                rotationDelta = 0.0F;
                firstMove = true;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // These are overwritten by the first move before any angle uses them, because
                // firstMove is set below.
                touchX = pEvent.getX();
                touchY = pEvent.getY();
                final int index = pEvent.getActionIndex();
                final int id = pEvent.getPointerId(index);
                secondaryPointer = pEvent.findPointerIndex(id);
                rotationDelta = 0.0F;
                firstMove = true;
                break;
            }
            case MotionEvent.ACTION_UP: {
                primaryPointer = INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                secondaryPointer = INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Moves are ignored until both pointers are known and the event still holds the
                // secondary index.
                if (primaryPointer == INVALID_POINTER_ID
                        || secondaryPointer == INVALID_POINTER_ID
                        || pEvent.getPointerCount() <= secondaryPointer) {
                    break;
                }
                float nfx = pEvent.getX(primaryPointer);
                float nfy = pEvent.getY(primaryPointer);
                float nsx = pEvent.getX(secondaryPointer);
                float nsy = pEvent.getY(secondaryPointer);
                if (firstMove) {
                    rotationDelta = 0.0f;
                    firstMove = false;
                } else {
                    // Example: an old line pointing right (0 degrees) and a new line at 30 degrees
                    // give a delta of 30. An old line at 170 and a new one at -170 give -340,
                    // which wraps to 20.
                    float oldAngle = (float) Math.toDegrees((float) Math.atan2(touchY - centerY, touchX - centerX));
                    float newAngle = (float) Math.toDegrees((float) Math.atan2(nsy - nfy, nsx - nfx));
                    newAngle %= 360f;
                    oldAngle %= 360f;
                    rotationDelta =  newAngle - oldAngle;
                    if (rotationDelta < -180.0f) {
                        rotationDelta += 360.0f;
                    } else if (rotationDelta > 180.0f) {
                        rotationDelta -= 360f;
                    }
                }
                if (listener != null) {
                    listener.onRotation(rotationDelta);
                }
                // The current points become the old line for the next move.
                touchX = nsx;
                touchY = nsy;
                centerX = nfx;
                centerY = nfy;
                break;
            }

            default:
                break;
        }
    }

    /**
     * Receives the wrapped angle change in degrees for each move.
     */
    public interface RotationListener {
        void onRotation(float rotationDelta);

    }

    /**
     * Listener whose onRotation does nothing, for callers that need a listener object but no
     * rotation handling.
     */
    public static class SimpleRotationListener implements RotationListener {

        public void onRotation(float rotationDelta) {


        }

    }
}
