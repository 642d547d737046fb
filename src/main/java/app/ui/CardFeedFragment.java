/*
 * Lists post feeds from the card provider's feed join, newest first, and shows each row's card
 * icon and card name. Once its view is created it calls refreshIfUpdated, which starts a
 * GetFeedsTask for feed ids from 0 up to the inherited lastUpdateId unless that id is -1.
 * queryFeeds returns one cursor and hands a second, wider cursor to the feed binder.
 */
package app.ui;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.synera.cards.client.R;
import com.synera.cards.client.providers.CardProvider;

import app.config.ApiConfig;
import app.task.GetFeedsTask;
import app.util.ImageLoader;

public class CardFeedFragment
    extends FeedFragment2 {


  ImageLoader imageLoader;

  @Override
  protected final void refreshIfUpdated (){
    super.refreshIfUpdated();

    // A value of -1 means there is nothing to fetch; otherwise the task asks for this card's feeds
    // from 0 up to this id.
    long toFeedId = this.lastUpdateId;

    if(toFeedId != -1) {
      Log.d("mymy update task",String.valueOf(toFeedId));
      Bundle upArg = new Bundle();
      upArg.putString("card_id", cardId);
      upArg.putLong("from", 0);
      upArg.putLong("to", toFeedId);
      Log.d("mymy checktask","update feed task");
      startTask(upArg, new GetFeedsTask(activity, this.listener));
    }
  }



  @Override
  protected final void onBindView(View view, Cursor cur){
    // The loader is fetched on the first bind and reused for every later row.
    if (imageLoader == null) {
      imageLoader = ImageLoader.getInstance(getActivity());
    }

    ImageView imageView = view.findViewById(R.id.item_feed_icon);
    String cardId = cur.getString(cur.getColumnIndex("feeds.card_id"));

    // Every "OL" in the card id is removed before the id goes into the path, so card id OL42 gives
    // BASE_URL followed by client/getcardimg/42/icon.
    String cardIconUrl = ApiConfig.BASE_URL + "client/getcardimg/" + cardId.replace("OL", "") + "/icon";


    TextView textViewName = view.findViewById(R.id.item_feed_title);
    textViewName.setVisibility(View.VISIBLE);
    textViewName.setText(cur.getString(cur.getColumnIndex("card.name")));

    if(cardIconUrl != null) {
      imageLoader.loadWithPlaceholder(cardIconUrl,  imageView,
          ContextCompat.getDrawable(activity, R.drawable.app_comment_active), 0,0);
    }

  }

  @Override
  public final Cursor queryFeeds()
  {
    ContentResolver resolver = this.activity.getContentResolver();

    // Both queries use the same filter and order: type matching "post", status other than 'D',
    // newest first. The returned cursor and the binder's cursor therefore select rows by the same
    // rule.
    Cursor c = resolver.query(CardProvider.FEEDS_JOIN_URI,new String[]{"feeds.feed_id", "feeds.detail", "feeds.created", "feeds.image_url", "feeds.type"},
        "feeds.type like ? and feeds.status <> 'D'",new String[]{"post"}, "feeds.created desc");

    Cursor bindCursor = this.activity.getContentResolver().query(CardProvider.FEEDS_JOIN_URI, new String[]{
        "feeds.detail", "feeds.image_url", "feeds.feed_id", "feeds.liked", "feeds.commented", "feeds.like_count", "feeds.comment_count", "feeds.link", "feeds.mliked", "feeds.status", "feeds.expired", "feeds.card_id", "card.name"
    }, "feeds.type like ? and feeds.status <> 'D'",new String[]{"post"}, "feeds.created desc");


    // An existing binder has the new cursor swapped in; the first call creates the binder instead.
    FeedFragment2.FeedBinder binder = this.feedBinder;
    if (binder != null) {
      binder.swapCursor(bindCursor);
    } else {
      feedBinder = new FeedFragment2.FeedBinder(bindCursor);
    }

    return c;
  }

  @Override
  protected final void setupRecycler(){
    this.recyclerView.setAdapter(this.feedAdapter);
  }



  @Override
  public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState){
    super.onViewCreated(view, savedInstanceState);

    refreshIfUpdated();

  }


}
