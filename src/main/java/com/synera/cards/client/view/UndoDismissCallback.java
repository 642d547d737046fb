/*
 * Runs when each row's dismiss animation ends and, once the last running one finishes, turns the
 * whole batch of pending dismisses into undo actions. The animation count and animated-view set
 * are shared with the list view and changed under its dismiss lock, while the batch itself is
 * handled outside the lock. For each pending row it asks the dismiss callback for an undo action,
 * shows the undo popup if any action exists, may schedule its auto-hide, and returns the swiped
 * views to rest.
 */
package com.synera.cards.client.view;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.synera.cards.client.R;

final class UndoDismissCallback extends com.nineoldandroids.animation.AnimatorListenerAdapter {
    final DragAndSwipeListView listView;
    final View itemView;
    final int height;

    UndoDismissCallback(DragAndSwipeListView listView, View itemView, int height) {
        this.listView = listView;
        this.itemView = itemView;
        this.height = height;
    }

    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
        boolean isPendingDismissAreEmpty = false;

        synchronized (listView.dismissLock) {
            // Only the animation that brings the count to zero goes on, so rows dismissed together
            // are reported as one batch.
            listView.dismissAnimationRefCount--;

            listView.animatedViews.remove(itemView);
            if (listView.dismissAnimationRefCount == 0) {
                isPendingDismissAreEmpty = true;
            }
        }

        if (isPendingDismissAreEmpty) {

            // Turn the pending dismisses into undo actions
            for (DragAndSwipeListView.PendingDismiss undoDismiss : listView.pendingDismisses) {

                // UNDO_SINGLE keeps only a single undo action
                if (listView.undoStyle == DragAndSwipeListView.UNDO_SINGLE) {
                    // With UNDO_SINGLE, each new action replaces the previous ones, so only the
                    // last dismissed position can be undone.
                    listView.undoActions.clear();
                }

                // Get the undo action for the dismissed position
                final DragAndSwipeListView.UndoAction undoObject = listView.dismissCallback.onDismiss(undoDismiss.position);

                // Save the undo action
                listView.undoActions.add(undoObject);
                // Each dismissal bumps the id that the auto-hide message below carries.
                listView.undoMessageId++;
            }

            if (!listView.undoActions.isEmpty()) {

                DragAndSwipeListView.updatePopupText(listView);
                DragAndSwipeListView.updateButtonLabel(listView);

                final float bottomOffset = listView.getResources().getDimension(R.dimen.elv_undo_bottom_offset);
                // Width is the smaller of 400 dp and 90% of the list width; at density 2 on a 1000
                // px list that is min(800, 900) = 800 px.
                listView.undoPopup.setWidth((int) Math.min(listView.screenDensity * 400, listView.getWidth() * 0.9f));
                listView.undoPopup.showAtLocation(listView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int) bottomOffset);

                if (!listView.touchBeforeAutoHide) {
                    // The hide message carries the current undo id and fires after undoHideDelay;
                    // it is not sent when touchBeforeAutoHide is set.
                    listView.hideUndoHandler.sendMessageDelayed(listView.hideUndoHandler.obtainMessage(listView.undoMessageId), listView.undoHideDelay);
                }

            }

            // Reset the dismissed views
            for (DragAndSwipeListView.PendingDismiss pendingDismiss : listView.pendingDismisses) {
                // Restores full opacity and zero horizontal shift, going through the animation
                // proxy where the library reports views need one.
                if (com.nineoldandroids.view.animation.AnimatorProxy.NEEDS_PROXY) {
                    com.nineoldandroids.view.animation.AnimatorProxy.wrap(pendingDismiss.swipedView).setAlpha(1.f);
                } else {
                    pendingDismiss.swipedView.setAlpha(1.f);
                }
                if (com.nineoldandroids.view.animation.AnimatorProxy.NEEDS_PROXY) {
                    com.nineoldandroids.view.animation.AnimatorProxy.wrap(pendingDismiss.swipedView).setTranslationX(0f);
                } else {
                    pendingDismiss.swipedView.setTranslationX(0f);
                }

                final ViewGroup.LayoutParams lp = pendingDismiss.rowView.getLayoutParams();
                // Every pending row gets back the height this callback was built with, so a reused
                // row shows at full size.
                lp.height = height;
                pendingDismiss.rowView.setLayoutParams(lp);
            }

            listView.pendingDismisses.clear();

        }
    }
}
