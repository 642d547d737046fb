/*
 * Lists every credit of one card, whose id comes from the arguments set by newInstance. The
 * instance is retained across configuration changes, and credits are fetched on every onResume
 * rather than when the view is built. CreditTask reports back through the CreditListener methods,
 * which switch between a loading layout, an error layout with retry, an empty-feed view and the
 * list. onDestroyView drops the adapter so the next result builds one for the new RecyclerView.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.CreditsAdapter;
import app.task.CreditTask;
import app.util.ContextUtils;

import com.synera.cards.client.R;
import com.synera.cards.client.models.Credit;
import com.synera.cards.client.models.CreditResponse;

import java.util.ArrayList;

public class CreditListFragment extends AnalyticsFragment implements CreditTask.CreditListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

	private String tag = "mymy";

	private RecyclerView listView;
	private View emptyLayout;
	private TextView messageView;
	private Button retryButton;
	private ProgressBar progressBar;
	private SwipeRefreshLayout refreshLayout;

	private String cardId;
	private CreditsAdapter adapter;
	private Activity activity;
	private View emptyFeedView;

	/**
	 * Stores the id under "cardid", the key onCreateView reads; a fragment created without it
	 * loads with a null cardId.
	 */
	public static CreditListFragment newInstance(String cardId) {
		CreditListFragment fragment = new CreditListFragment();
		Bundle args = new Bundle();
		args.putString("cardid", cardId);
		fragment.setArguments(args);
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_credits, container, false);

		cardId = getArguments().getString("cardid");
		Log.d("mymy initView", "init");
		listView = (RecyclerView) rootView.findViewById(R.id.listview);
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeColors(getResources().getColor(R.color.accent));
		if (listView == null) {
			Log.d("mymy initView", "init null");
		} else {
			Log.d("mymy initView", "init not null");
		}
		emptyLayout = rootView.findViewById(R.id.reload_layout);
		messageView = (TextView) rootView.findViewById(R.id.reload_msg);
		retryButton = (Button) rootView.findViewById(R.id.reload_reconnect);
		retryButton.setOnClickListener(this);
		progressBar = (ProgressBar) rootView.findViewById(R.id.reload_progress);
		emptyFeedView = rootView.findViewById(R.id.feed_empty);
		// No load is started here because onResume, which always follows view creation, starts it.
		showLoading();
		return rootView;
	}

	@Override
	public void onResume() {
		Log.d(tag, "onResume: ");
		super.onResume();
		// Loading after super.onResume on each resume means returning to the screen refreshes the
		// list.
		loadCredits();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(tag, "onCreate: ");
		super.onCreate(savedInstanceState);
		// The retained instance keeps cardId and the views' owner fields across configuration
		// changes; the adapter is dropped with the view. onAttach updates activity for the new host.
		setRetainInstance(true);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A new view means a new RecyclerView, so onCreditsLoaded must build a fresh adapter
		// instead of updating the old one.
		adapter = null;
	}

	@Override
	public void onAttach(Context context) {
		Log.d(tag, "onAttach: ");
		super.onAttach(context);
		if (context instanceof Activity) {
			activity = (Activity) context;
		}
	}

	@Override
	public void onClick(View v) {
		// Retry shows the loading layout first; swipe refresh skips it because the spinner is
		// already showing.
		showLoading();
		loadCredits();
	}

	@Override
	public void onRefresh() {
		loadCredits();
	}


	@Override
	public void onCreditsLoaded(ArrayList<Credit> credits) {
		// credits must be non-null here, since its size is read before any check.
		Log.d(tag, "getCreditsSuccess: " + credits.size());
		refreshLayout.setRefreshing(false);
		// The layout manager and adapter are set again on every non-empty result, which also
		// attaches a reused adapter to the list.
		if (credits.size() > 0) {
			if (adapter == null) {
				adapter = (new CreditsAdapter(getContext(), credits, cardId));
			} else {
				adapter.setCredits(credits);
			}
			listView.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
			emptyFeedView.setVisibility(View.GONE);
			listView.setLayoutManager(new LinearLayoutManager(getContext()));
			listView.setAdapter(adapter);
		} else {
			// An empty result shows the feed_empty view instead of the error layout, and the retry
			// button stays out of reach.
			emptyFeedView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void createProgress() {
		showLoading();
	}

	@Override
	public void dismisProgress() {
		listView.setVisibility(View.VISIBLE);
		emptyLayout.setVisibility(View.GONE);
	}

	@Override
	public void onError(int code, String msg) {
		// Unlike the history screen, the swipe spinner is stopped only in the general error
		// branch.
		if (code == 252) {
			if (activity != null) {
				ContextUtils.showCustomToast(activity, "You are not member of this card.");
				activity.finish();
			}
		} else {
			listView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			retryButton.setVisibility(View.VISIBLE);
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(msg);
			progressBar.setVisibility(View.GONE);
			refreshLayout.setRefreshing(false);
		}
	}

	private void showLoading() {
		Log.d(tag, "setLoading: ");
		listView.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);
		retryButton.setVisibility(View.GONE);
		messageView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * A new task per call since an AsyncTask runs once; an IllegalStateException is only printed.
	 */
	private void loadCredits() {
		AsyncTask<Integer, Integer, CreditResponse> task = new CreditTask(getContext(), cardId, this);
		try {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{android.R.attr.data});
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
}
