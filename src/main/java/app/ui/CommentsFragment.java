/*
 * Comments screen for one card. It lists the card's comment feeds from CardProvider, newest first
 * and excluding status D, and posts new comments through an AddCommentTask. Refreshing starts
 * GetFeedsByCardTask requests, while refreshList requeries the provider and swaps the cursor. A
 * global layout listener follows the soft keyboard through the fields keypadVisible, maxHeight and
 * resizePending.
 */
package app.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.synera.cards.client.R;
import com.synera.cards.client.providers.CardProvider;

import app.task.AddCommentTask;
import app.task.GetFeedsByCardTask;
import app.util.ContextUtils;
import app.util.KeyboardPaddingHelper;

public class CommentsFragment extends CommentComposerFragment {
    public static final int DEFAULT_CODE = 0;
    AddCommentTask adapter;
    /**
     * KeypadHeightListener reads and writes these three fields: maxHeight stays 0 until it is
     * first measured with the keyboard closed, and resizePending is set again each time the
     * keyboard opens.
     */
    boolean keypadVisible = false;
    int maxHeight = 0;
    boolean resizePending = true;

    @Override
    public final void refreshList() {
        // card_id like ? matches the card id literally unless the id holds the % or _ wildcards.
        Cursor cursor = activity.getContentResolver().query(
                CardProvider.COMMENT_FEEDS_URI,
                new String[]{"feed_id", "detail", "created", "image_url"},
                "card_id like ? and status <> 'D'",
                new String[]{cardId},
                "created desc");
        feedAdapter.swapCursor(cursor);
        super.refreshList();
    }

    @Override
    protected final void refreshIfUpdated() {
        // Asks for the card's feeds from time 0 with apps set to 1, each request through a new
        // GetFeedsByCardTask bound to the fragment's listener.
        Bundle arguments = new Bundle();
        arguments.putString("card_id", cardId);
        arguments.putLong("from", 0);
        arguments.putInt("apps", 1);
        Log.d("mymy checktask", "update comment task");
        startTask(arguments, new GetFeedsByCardTask(activity, listener));

        Bundle args = new Bundle();
        args.putString("card_id", cardId);
        args.putLong("from", 0);
        args.putInt("apps", 1);
        Log.d("mymy checktask", "update comment task");
        startTask(args, new GetFeedsByCardTask(activity, listener));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTaskName("TASK_COMMENT");
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // The layouts and the first cursor are set before super.onCreateView is called, which is
        // where the composer views used below are found.
        setListLayout(R.layout.fragment_mcomment);
        setItemLayout(R.layout.item_feeds_comment);
        swapCursor(activity.getContentResolver().query(
                CardProvider.COMMENT_FEEDS_URI,
                new String[]{"feed_id", "detail", "created", "image_url"},
                "card_id like ? and status <> 'D'",
                new String[]{cardId},
                "created desc"));
        // A post callback exists before any send; SendCommentClickListener swaps in a fresh task
        // on every tap.
        adapter = new AddCommentTask(activity, listener);
        setPostCallback(adapter);
        View v = super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
        sendButton.setOnClickListener(new SendCommentClickListener(this));
        addImageButton.setOnClickListener(new PickImageClickListener(this));
        feedAdapter.setCallback(null);
        recyclerView.setAdapter(this.feedAdapter);
        new KeyboardPaddingHelper(getActivity(), viewGroup).reattachListener();
        // Fetches from the network only when ContextUtils reports a network type other than -1.
        if (ContextUtils.getNetworkType(getActivity()) != -1) {
            refreshIfUpdated();
        }
        v.getViewTreeObserver().addOnGlobalLayoutListener(new KeypadHeightListener(this, v));
        return v;
    }

    @Override
    public final void onRefresh() {
        refreshIfUpdated();
    }
}
