/*
 * On a long press, shows a Remove dialog with yes and no buttons; only yes acts, through a
 * RemoveConfirmListener that holds this listener and the pressed position.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import com.synera.cards.client.R;

import app.util.ContextUtils;

final class ItemLongClickListener
    implements AdapterView.OnItemLongClickListener {

  /**
   * RemoveConfirmListener reaches the fragment through this field.
   */
  final FeedFragment fragment;

  ItemLongClickListener(FeedFragment fragment){
    this.fragment = fragment;
  }

  @Override
  public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){

    FeedFragment fragment = this.fragment;
    int pos = position;

    new AlertDialog.Builder(fragment.activity).setMessage("Remove").setPositiveButton(ContextUtils.getStringRes(fragment.activity, R.string.yes), new RemoveConfirmListener(this, pos))
        .setNegativeButton(ContextUtils.getStringRes(fragment.activity, R.string.no), null).show();

    // Returning false reports the long press as not consumed.
    return false;
  }
}
