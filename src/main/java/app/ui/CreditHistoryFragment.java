/*
 * Shows the transaction history of one credit on a card inside CreditsActivity, using the card id,
 * credit id and display values from the fragment arguments. When the arguments carry no unit, it
 * first fetches the card's credits through CreditTask and takes the one whose cdid matches. It
 * pushes that credit's name, unit and formatted amount to the activity, and only then fetches
 * transactions; otherwise it fetches transactions directly. Both tasks report back through the
 * listener methods here, which switch between a loading layout, an error layout with a retry
 * button, and the list, whose adapter is built on the first result and updated afterwards.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.CreditHistoryAdapter;
import app.task.CreditTask;
import app.task.CreditTransactionTask;
import app.util.ContextUtils;

import com.synera.cards.client.CreditsActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.models.Credit;
import com.synera.cards.client.models.CreditResponse;
import com.synera.cards.client.models.CreditTransaction;
import com.synera.cards.client.models.CreditsTransactionResponse;
import com.synera.cards.client.view.MyRecyclerView;

import java.util.ArrayList;

public class CreditHistoryFragment extends AnalyticsFragment implements CreditTransactionTask.TransactionListener, SwipeRefreshLayout.OnRefreshListener, CreditTask.CreditListener, View.OnClickListener {

	private String tag = "mymy";

	private MyRecyclerView listView;
	private View emptyLayout;
	private TextView messageView;
	private Button retryButton;
	private ProgressBar progressBar;
	private SwipeRefreshLayout refreshLayout;

	/**
	 * now, name and unit start from the arguments and are overwritten by onCreditsLoaded and
	 * showTransactions; they are what gets passed to CreditsActivity.setCreditInfo and the
	 * adapter.
	 */
	private String now;
	private String name;
	private String unit;
	private String cardId;
	private String cdId;
	private CreditHistoryAdapter adapter;
	private Activity activity;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_credits_history, container, false);
		inflater.inflate(R.layout.credit_cover, container, false);

		// getArguments() is dereferenced directly, so the fragment must be created with an
		// arguments Bundle.
		cardId = getArguments().getString("cardid");
		cdId = getArguments().getString("cdid");
		now = getArguments().getString("now");
		name = getArguments().getString("name");
		unit = getArguments().getString("unit");
		Log.d("mymy initView", "init");
		listView = (MyRecyclerView) rootView.findViewById(R.id.listview);
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		refreshLayout.setColorSchemeColors(getResources().getColor(R.color.accent));
		refreshLayout.setOnRefreshListener(this);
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
		// The list stays hidden until one of the task callbacks switches the layout.
		showLoading();
		// Without a unit the credit's details are not known yet, so credits are loaded first and
		// onCreditsLoaded chains into loadTransactions.
		if (unit == null || unit.isEmpty()) {
			loadCredits();
		} else {
			loadTransactions();
		}
		return rootView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Kept only for onError, which needs an Activity to show the toast and finish.
		if (context instanceof Activity) {
			activity = (Activity) context;
		}
	}

	@Override
	public void onClick(View v) {
		// Repeats the onCreateView choice; once onCreditsLoaded has set unit, a retry goes
		// straight to transactions.
		if (unit == null || unit.isEmpty()) {
			loadCredits();
		} else {
			loadTransactions();
		}
	}

	/**
	 * Swipe refresh reloads transactions only; the displayed amount is refreshed from the value
	 * showTransactions receives.
	 */
	@Override
	public void onRefresh() {
		loadTransactions();
	}

	/**
	 * The cast requires the host to be CreditsActivity.
	 */
	@Override
	public void onResume() {
		((CreditsActivity) getActivity()).updateBuyMenuItem();
		super.onResume();
	}

	@Override
	public void onCreditsLoaded(ArrayList<Credit> credits) {
		// On a null or empty list the views are left as they are, so the loading layout stays up.
		if (credits == null || credits.isEmpty()) {
			return;
		}
		Credit credit;
		for (int i = 0, l = credits.size(); i < l; i++) {
			credit = credits.get(i);
			// Requires a non-null cdid on each credit; if none matches cdId the loop ends without
			// updating anything or loading transactions.
			if (credit.cdid.contentEquals(cdId)) {
				name = credit.credit_name;
				unit = credit.credit_unit;
				// Whole amounts drop the decimals: 12.0 rounds to 12, the difference is 0, so now
				// is "12"; 12.5 rounds to 13, the difference is 0.5, so now stays "12.50".
				int amt = (int) Math.round(credit.amount);
				now = String.format("%.2f", credit.amount);
				if (Math.abs(amt - credit.amount) < 0.0001) {
					now = String.valueOf(amt);
				}
				((CreditsActivity) getActivity()).setCreditInfo(credit.amount, now, name, unit, credit.canBuy);
				loadTransactions();
				return;
			}
		}
	}

	/**
	 * Same layout as the general branch of onError, and it also stops the swipe spinner.
	 */
	public void showError(String msg) {
		listView.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);
		retryButton.setVisibility(View.VISIBLE);
		messageView.setVisibility(View.VISIBLE);
		messageView.setText(msg);
		progressBar.setVisibility(View.GONE);
		refreshLayout.setRefreshing(false);
	}

	/**
	 * transactions must be non-null because its size is logged; the current canBuy value is read
	 * back from the activity so only the amount changes.
	 */
	public void showTransactions(ArrayList<CreditTransaction> transactions, Double amt) {
		Log.d(tag, "getCreditsSuccess: " + transactions.size());
		refreshLayout.setRefreshing(false);
		now = ContextUtils.formatDecimal(getContext(), amt);
		((CreditsActivity) getActivity()).setCreditInfo(amt, now, name, unit, ((CreditsActivity) getActivity()).isCanBuy());
		// Only the first result sets the layout manager and switches visibility; later results
		// just replace the adapter's data.
		if (adapter == null) {
			adapter = new CreditHistoryAdapter(getContext(), transactions, now, unit, cardId);
			listView.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
			listView.setLayoutManager(new LinearLayoutManager(getContext()));
			listView.setAdapter(adapter);
		} else {
			adapter.updateData(now, transactions);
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
		// For code 252 the activity is finished instead of showing the error layout; if no
		// Activity was attached, only the spinner is stopped.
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
		}
		refreshLayout.setRefreshing(false);
	}

	/**
	 * messageView stays visible with whatever text it last had; only the retry button is hidden.
	 */
	private void showLoading() {
		listView.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);
		retryButton.setVisibility(View.GONE);
		messageView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
	}

	private void loadCredits() {
		// A new task is built per call because an AsyncTask can run only once; an
		// IllegalStateException is just printed, leaving the loading layout shown.
		AsyncTask<Integer, Integer, CreditResponse> task = new CreditTask(getContext(), cardId, this);
		try {
			// THREAD_POOL_EXECUTOR lets this run alongside other tasks instead of queuing behind
			// them on the serial executor.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{android.R.attr.data});
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	private void loadTransactions() {
		AsyncTask<Integer, Integer, CreditsTransactionResponse> task = new CreditTransactionTask(getContext(), cardId, cdId, this);
		try {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{android.R.attr.data});
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
}
