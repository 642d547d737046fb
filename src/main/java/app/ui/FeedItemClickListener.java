/*
 * Opens the tapped item's URL full screen in ImageFullViewActivity, passing the URL as "cardurl"
 * and the fragment's card id as "cardid", with a right-to-left slide; items without a URL are
 * ignored.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.synera.cards.client.ImageFullViewActivity;
import com.synera.cards.client.R;

final class FeedItemClickListener
    implements AdapterView.OnItemClickListener {

  final FeedFragment owner;

  FeedItemClickListener (FeedFragment owner){
      this.owner = owner;
    }

  @Override
  public final void onItemClick(AdapterView<?> a, View v, int pos, long id) {
    FeedFragment fragment = this.owner;
    String url = fragment.feedAdapter.getItemUrl(pos + 0);

    if(url != null) {

      Intent i = new Intent(fragment.activity, ImageFullViewActivity.class);

      Bundle b = new Bundle();
      b.putString("cardurl", url);
      b.putString("cardid", fragment.cardId);
      i.putExtras(b);

      fragment.startActivity(i);
      // Must come right after startActivity for the transition to apply.
      fragment.activity.overridePendingTransition(R.anim.right_to_left_re,R.anim.right_to_left);
    }


  }
}
