/*
 * Handles the yes button of the remove dialog: reads the adapter item at the stored position as
 * the feed id and passes it, with the fragment's taskName, to the host's onFeedTaskDone.
 */
package app.ui;

import android.content.DialogInterface;

final class RemoveConfirmListener
    implements DialogInterface.OnClickListener {

  final ItemLongClickListener itemListener;

  final int position;

  RemoveConfirmListener(ItemLongClickListener listener, int position){
    this.itemListener = listener;
    this.position = position;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which){
    ItemLongClickListener holder = this.itemListener;

    // The adapter item at this position must be a String, or the cast throws.
    String feedId = ((String) holder.fragment.feedAdapter.getItem(this.position));
    FeedFragment fragment = holder.fragment;

    fragment.cardCallback.onFeedTaskDone(fragment.taskName, feedId);
  }
}
