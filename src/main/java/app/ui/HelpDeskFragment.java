/*
 * Shows a help-desk chat for one card, reading messages from a content provider in timestamp order
 * and posting new ones through PostMessageTask. A static instance is reused when getInstance is
 * called again for the same card; the new initial text is then stored and a load is deferred until
 * resumePending. refreshIfUpdated starts a GetMessageStatusTask and uses the loading flag so only
 * one runs at a time. refreshList swaps the cursor and then keeps or resets the scroll position.
 * An initial message from the arguments is sent once when the view is created.
 */
package app.ui;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.synera.cards.client.R;
import com.synera.cards.client.providers.CardProvider;

import app.adapter.CardFeedAdapter;
import app.task.GetMessageStatusTask;
import app.task.PostMessageTask;
import app.util.ContextUtils;

public class HelpDeskFragment extends CommentComposerFragment {
    /**
     * One cached fragment held statically; clearInstance drops it so the next getInstance builds a
     * new one.
     */
    private static HelpDeskFragment instance;
    private String initialMessage = null;
    private boolean firstLoad = true;
    private boolean pendingLoad = false;
    private boolean loading = false;

    PostMessageTask messageAdapter;


    public static void clearInstance() {
        instance = null;

    }

    public static HelpDeskFragment getInstance(String cardId, String initString) {
        // Reuse needs a non-null cardId equal to the cached one. The kept instance stores the new
        // text, marks a pending load and clears loading so resumePending can fetch. A null cardId
        // always creates a fresh fragment.
        if (cardId != null && instance != null && cardId.contentEquals(instance.cardId)) {
            instance.initialMessage = initString;
            instance.pendingLoad = true;
            instance.loading = false;
            return instance;
        } else {
            instance = new HelpDeskFragment();

            Bundle args = new Bundle();
            args.putString("card_id", cardId);
            args.putString("initstring", initString);
            instance.setArguments(args);
        }
        return instance;
    }

    @Override
    public void refreshList() {
        Cursor cursor = activity.getContentResolver().query(CardProvider.MESSAGE_URI, new String[]{
                        "msg_id",
                        "msg",
                        "timestamp",
                        "image",
                        "usertype",
                },

                "card_id like ? and status <> 'D'",

                new String[]{cardId},

                "timestamp asc");

        Log.d("mymy CardHome mHelpDesk refresh", cursor.getCount() + ";");
        // The last visible position and item count are read before changeCursor, while they still
        // describe the old list.
        int firstAt = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
        int originalItemCount = recyclerView.getAdapter().getItemCount();
        feedAdapter.changeCursor(cursor);
        super.refreshList();
        loading = false;
        // Keep the reading position unless the user is already near the end
        if (!firstLoad && (originalItemCount - firstAt >= 2)) {

            if (originalItemCount > firstAt) {
                // Example: 20 old items with position 15 last visible gives 5, so
                // scrollFromEnd(5); with position 19 the difference is 1 and the list jumps to the
                // end. With no visible item the position is -1, so an empty list also goes to the
                // end.
                scrollFromEnd(originalItemCount - firstAt);
            }
        } else {
            scrollFromEnd(0);
        }
    }

    @Override
    protected void refreshIfUpdated() {
        Log.d("mymy update task", this.lastUpdateId + ";");
        // A fetch already in progress, or lastUpdateId -1, skips the task. Any non-zero
        // lastUpdateId marks later refreshes as not the first load, which keeps the scroll
        // position.
        if (lastUpdateId != -1 && !loading) {
            if (lastUpdateId != 0) {
                firstLoad = false;
            }
            loading = true;
            Bundle param = new Bundle();
            param.putString("card_id", cardId);
            param.putLong("to", lastUpdateId);
            startTask(param, new GetMessageStatusTask(activity, listener));
        } else {
            setLoadingState(false);
        }
    }

    public void resumePending() {
        // Runs the load deferred by getInstance once, then clears the flag.
        if (pendingLoad) {
            pendingLoad = false;
            refreshIfUpdated();
        }
    }

    @Override
    protected void bindLongClick() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTaskName("TASK_HELPDESK");
        setRetainInstance(false);

        // The initial text is read only on a fresh creation, not when state is restored, so it is
        // not sent again.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                initialMessage = args.getString("initstring");
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Cursor cursor = activity.getContentResolver().query(CardProvider.MESSAGE_URI, new String[]{
                        "msg_id",
                        "msg",
                        "timestamp",
                        "image",
                        "usertype",
                },
                "card_id like ? and status <> 'D'",

                new String[]{cardId},

                "timestamp asc");


        swapCursor(cursor);
        setListLayout(R.layout.fragment_mhelpdesk);
        messageAdapter = new PostMessageTask(activity, listener);
        setPostCallback(messageAdapter);
        View view = super.onCreateView(inflater, container, savedInstanceState);
        sendButton.setOnClickListener(new CheckoutPayClickListener(this));
        addImageButton.setOnClickListener(new ReloadClickListener(this));

        // The text is cleared after use so a later view creation does not post it twice; a new
        // PostMessageTask is set before postComment runs.
        if (initialMessage != null) {
            messageInput.setText(initialMessage);
            initialMessage = null;
            messageAdapter = new PostMessageTask(activity, listener);
            setPostCallback(messageAdapter);
            postComment();
        }
        feedAdapter.setChatMode();
        ((LinearLayoutManager) recyclerView.getLayoutManager()).setStackFromEnd(true);
        feedAdapter.setOrderListener(new CardFeedAdapter.OrderListener() {
            @Override
            public void onRetry() {
                refreshIfUpdated();
            }

            @Override
            public View bindItem(int position, String feedId, View view) {
                return view;
            }
        });
        recyclerView.setAdapter(feedAdapter);
        feedAdapter.setCardData(cardCallback.getCardData());
        feedAdapter.setImageUrlFormat("%s?token=%s&uuid=%s");
        // User types and item layouts are listed in the same order, M then C.
        feedAdapter.setUserTypes(new String[]{"M", "C"});
        feedAdapter.setItemLayouts(new Integer[]{R.layout.item_helpdesk_m, R.layout.item_helpdesk_c});
        if(ContextUtils.getNetworkType(getActivity())!= -1)
        {

            refreshIfUpdated();

        }

        return view;
    }

    @Override
    public void onRefresh() {
        // Unlike refreshIfUpdated, this ignores the loading flag and always starts a fetch from 0;
        // setting firstLoad to true makes the next refreshList scroll to the end.
        lastUpdateId = 0;
        firstLoad = true;
        loading = true;
        Bundle param = new Bundle();
        param.putString("card_id", cardId);
        param.putLong("to", 0);
        startTask(param, new GetMessageStatusTask(activity, listener));
    }

}
