/*
 * Base fragment for a pull-to-refresh feed list backed by a cursor and a CardFeedAdapter.
 * onCreateView reads the layout ids, the force-reload flag and the cursor set before it runs, and
 * uses them to build the adapter. The host activity must implement CardActionListener, which
 * receives remove requests from the long-click dialog. The click and long-click listeners reach
 * back into its fields: activity, cardId, feedAdapter, taskName and cardCallback.
 */
package app.ui;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.view.MyRecyclerView;

import app.adapter.CardFeedAdapter;
import app.config.ApiConfig;
import listener.CardActionListener;

public class FeedFragment extends BackgroundTaskFragment
    implements SwipeRefreshLayout.OnRefreshListener {

  /**
   * This fragment owns the cursor; swapCursor closes the previous one when replacing it.
   */
  private Cursor cursor;
  private SwipeRefreshLayout refreshLayout;
  private TextView emptyView;
  protected CardFeedAdapter feedAdapter;
  protected MyRecyclerView recyclerView;
  private String lastEmptyText;
  private int layoutRes = R.layout.fragment_mfeed;
  private int itemLayoutRes = R.layout.item_feeds;
  private boolean forceReload = false;
  protected float density = 0f;
  protected CardActionListener cardCallback;

  protected FragmentActivity activity;
  protected String cardId;
  /**
   * A value of -1 marks that there is nothing to refresh, and refreshIfUpdated then skips the
   * spinner.
   */
  public long lastUpdateId = 0;

  /**
   * Passed to cardCallback together with the feed id when a removal is confirmed.
   */
  String taskName = "FEED_TASK";

  protected void bindLongClick() {
    this.recyclerView.setOnItemLongClickListener(new ItemLongClickListener(this));
  }


  /**
   * pos counts back from the last item and is clamped to 0 when negative, so with 10 items pos 2
   * scrolls to position 7. Nothing happens before the view exists or when the list is empty.
   */
  public final void scrollFromEnd(int pos) {
    if (pos < 0)
      pos = 0;

    MyRecyclerView rv = this.recyclerView;

    if (rv != null) {
      int cnt = rv.getAdapter().getItemCount();

      if (cnt > 0)
        this.recyclerView.scrollToPosition(cnt - 1 - pos);
    }
  }

  public final void scrollToTop() {
    if (this.recyclerView != null)
      this.recyclerView.smoothScrollToPosition(0);
  }

  public void refreshList() {
    this.feedAdapter.notifyDataSetChanged();
  }

  /**
   * Only the field changes here; onCreateView hands the current cursor to each adapter it builds.
   */
  protected final void swapCursor(Cursor c) {
    Cursor old = this.cursor;

    if (old != null) {
      old.close();
    }

    this.cursor = c;
  }

  public final void startLoading() {
    this.feedAdapter.setLoading(true);
  }

  /**
   * Takes effect only when onCreateView next builds the adapter.
   */
  public final void requestReload() {
    this.forceReload = true;
  }

  /**
   * Like setListLayout, this must be called before onCreateView to have any effect.
   */
  public final void setItemLayout(int i) {
    this.itemLayoutRes = i;
  }

  protected final void setListLayout(int i) {
    this.layoutRes = i;
  }

  /**
   * Entering loading saves the empty view's current text and shows the loading string. Leaving
   * loading restores the saved text, falling back to the no_feed string. Before onCreateView has
   * run, this method only logs.
   */
  public final void setLoadingState(boolean loading) {
    SwipeRefreshLayout swipeRefreshLayout = this.refreshLayout;
    Log.d("mymy oldString bool","yo"+loading);
    if (swipeRefreshLayout != null) {
      swipeRefreshLayout.setRefreshing(loading);
      if (loading){
        lastEmptyText = emptyView.getText().toString();
        Log.d("mymy oldString",lastEmptyText);
        Log.d("mymy String","Loading");
        this.emptyView.setText(getString(R.string.loading));
      }else{
        if(lastEmptyText == null){
          lastEmptyText = getString(R.string.no_feed);
        }
        Log.d("mymy String",lastEmptyText);
        this.emptyView.setText(lastEmptyText);
      }
    }
  }

  protected final void setTaskName(String taskName){
    this.taskName = taskName;
  }


  /**
   * Needs the refresh layout that onCreateView creates.
   */
  protected void refreshIfUpdated (){
    if(this.lastUpdateId != -1){
      this.refreshLayout.setRefreshing(true);
    }
  }


  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // A host that does not implement CardActionListener fails attachment with a ClassCastException
    // that names it.
    try {
      this.cardCallback = (CardActionListener) activity;
    } catch (ClassCastException exp) {
      throw new ClassCastException(activity.toString() + " must implements CardInformationInterface");
    }

    if(activity instanceof CardHomeActivity) {
      CardHomeActivity main = (CardHomeActivity) activity;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    this.activity = getActivity();
    this.density = this.activity.getResources().getDisplayMetrics().density;

    // Without arguments, cardId stays null.
    if (getArguments() != null) {
      this.cardId = getArguments().getString("card_id");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(this.layoutRes, container, false);

    this.refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
    this.refreshLayout.setColorSchemeColors(getResources().getColor(R.color.accent));
    this.refreshLayout.setColorSchemeResources(R.color.accent, R.color.accent, R.color.accent, android.R.color.white);
    this.refreshLayout.setOnRefreshListener(this);

    MyRecyclerView recyclerView = this.recyclerView = (MyRecyclerView) view.findViewById(R.id.feedlist);
    ViewCompat.setNestedScrollingEnabled(recyclerView, true);

    FragmentActivity activity = getActivity();

    CardFeedAdapter adapter = new CardFeedAdapter(activity);
    String urlFormat = ApiConfig.BASE_URL + "%s?token=%s&uuid=%s";
    boolean forceReload = this.forceReload;

    adapter.setForceReload(forceReload);
    adapter.setUrlFormat(urlFormat);
    adapter.setCursor(this.cursor);
    adapter.setItemLayoutIds(new Integer[]{itemLayoutRes});
    this.feedAdapter = adapter;

    this.emptyView = (TextView) view.findViewById(R.id.feed_empty);
    // Stored as the text to restore when loading ends.
    this.lastEmptyText = this.emptyView.getText().toString();
    adapter.setEmptyView(this.emptyView);
    recyclerView.setOnItemClickListener(new FeedItemClickListener(this));
    bindLongClick();
    return view;
  }

  @Override
  public void onRefresh() {
    Log.d("mymy setRef onrefresh","all");
    // Pull-to-refresh clears the adapter's loading flag and switches the view into its loading
    // state.
    feedAdapter.setLoading(false);
    setLoadingState(true);
  }

  @Override
  public final void onStop() {
    super.onStop();
  }
}
