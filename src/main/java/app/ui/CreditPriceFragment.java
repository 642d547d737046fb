/*
 * Shows purchasable price options for one credit and starts a purchase when one is picked. Prices
 * come from CreditsPriceTask and go into CreditPriceAdapter, whose click calls
 * choosePaymentMethod. That either asks for a payment method or runs PurchaseCreditsTask, whose
 * result arrives in openLinePay with a URL. Both the payment URL and the store page are opened
 * with startActivityForResult under LINE_PAY_REQUEST_CODE, after clearing the static
 * CreditsActivity.active flag that onActivityResult checks. The static startPurchase and
 * openLineStore helpers let the dialog listener classes act on a given fragment.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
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
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.CreditPriceAdapter;
import app.task.CreditsPriceTask;
import app.task.PurchaseCreditsTask;

import com.synera.cards.client.CreditsActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.models.CreditsPrice;
import com.synera.cards.client.models.CreditsPriceResponse;
import com.synera.cards.client.view.MyRecyclerView;

import java.util.ArrayList;

public class CreditPriceFragment extends AnalyticsFragment implements CreditsPriceTask.CreditsPriceListener, SwipeRefreshLayout.OnRefreshListener, CreditPriceAdapter.OnPriceClickListener, PurchaseCreditsTask.PurchaseListener, View.OnClickListener {

	/**
	 * Shared by the payment URL and the store intent, so onActivityResult treats a return from
	 * either the same way.
	 */
	private static final int LINE_PAY_REQUEST_CODE = 3123;

	public static ProgressDialog progressDialog;
	private String tag = "mymy";

	private MyRecyclerView listView;
	private View emptyLayout;
	private TextView messageView;
	private Button retryButton;
	private ProgressBar progressBar;
	private SwipeRefreshLayout refreshLayout;

	private String unit;
	private CreditPriceAdapter adapter;
	/**
	 * Lowest versionCode of the payment app that openLinePay accepts; below it the install dialog
	 * is shown.
	 */
	int minLineVersion = 230;
	private String cdId;
	private String cardId;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_credits_buy, container, false);

		cardId = getArguments().getString("cardid");
		cdId = getArguments().getString("cdid");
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
		showLoading();
		// Prices are fetched once per view creation; later fetches come from retry or swipe
		// refresh.
		loadCredits();
		return rootView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onClick(View v) {
		showLoading();
		loadCredits();
	}

	@Override
	public void onRefresh() {
		loadCredits();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("Credit Fragment Result", requestCode + ";" + requestCode);
		// Both launch paths set active to false first, so the host is finished only if the flag is
		// true again when the result arrives, and it is then cleared.
		if (requestCode == LINE_PAY_REQUEST_CODE && CreditsActivity.active) {
			getActivity().finish();
			CreditsActivity.active = false;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void showError(final String msg) {
		listView.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);
		retryButton.setVisibility(View.VISIBLE);
		messageView.setVisibility(View.VISIBLE);
		messageView.setText(msg);
		progressBar.setVisibility(View.GONE);
		refreshLayout.setRefreshing(false);
	}

	@Override
	public void showCredits(ArrayList prices) {
		Log.d(tag, "getCreditsSuccess: " + prices.size());
		refreshLayout.setRefreshing(false);
		if (adapter == null) {
			adapter = new CreditPriceAdapter(getContext(), prices, unit, this);
			listView.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
			listView.setLayoutManager(new LinearLayoutManager(getContext()));
			listView.setAdapter(adapter);
		} else {
			adapter.updatePrices(prices);
		}
	}

	@Override
	public void choosePaymentMethod(final CreditsPrice price) {
		// A price with both methods gets a dialog: positive starts a purchase, negative goes
		// through ProgressClickListener, cancel through DismissOnCancelListener. When usingline is
		// false nothing happens, even if usingomise is true.
		if (price.usingline && price.usingomise) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle("Choose A payment method");
			alert.setPositiveButton("LINE Pay", new CreditsPurchaseClickListener(this, price));
			alert.setOnCancelListener(new DismissOnCancelListener());
			alert.setNegativeButton("Credit Card", new ProgressClickListener(this, price));
			alert.show();
		} else if (price.usingline) {
			AsyncTask<Integer, Integer, Bundle> task = new PurchaseCreditsTask(getContext(), price, this);
			try {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void openLinePay(final String URL) {
		FragmentActivity context = getActivity();
		try {
			// getPackageInfo throws NameNotFoundException when the package is not installed, which
			// leads to the same install dialog as an old version.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo("jp.naver.line.android", 0);
			int versionCode = pInfo.versionCode;
			// With minLineVersion 230, versionCode 229 shows the install dialog and 230 opens the
			// URL.
			if (minLineVersion > versionCode) {
				showLinePayInstallDialog(context);
			} else {
				Uri webpage = Uri.parse(URL);
				Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
				// Cleared before launching so onActivityResult finishes the host only if the flag
				// has been set again.
				CreditsActivity.active = false;
				startActivityForResult(intent, LINE_PAY_REQUEST_CODE, null);
			}
		} catch (PackageManager.NameNotFoundException e) {
			showLinePayInstallDialog(context);
		}
	}

	// Called from the payment method dialog's listeners
	static void startPurchase(CreditPriceFragment fragment, CreditsPrice price) {
		// Same purchase task as the usingline branch of choosePaymentMethod, with the given
		// fragment as context source and PurchaseListener.
		AsyncTask<Integer, Integer, Bundle> task = new PurchaseCreditsTask(fragment.getContext(), price, fragment);
		try {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	static void openLineStore(CreditPriceFragment fragment) {
		// Opens the store page for the same package that openLinePay checks, under the shared
		// request code.
		Uri webpage = Uri.parse("market://details?id=jp.naver.line.android");
		Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
		CreditsActivity.active = false;
		fragment.startActivityForResult(intent, LINE_PAY_REQUEST_CODE, null);
	}

	private void showLinePayInstallDialog(FragmentActivity activity) {
		// Not cancelable, so the user must pick: the positive button goes to ConfirmClickListener,
		// the negative one does nothing.
		new AlertDialog.Builder(activity).setTitle("LINE Pay").setMessage(getString(R.string.linepay_confirm)).setCancelable(false).setPositiveButton(getString(R.string.linepay_install), new ConfirmClickListener(this)).setNegativeButton(getString(R.string.linepay_cancel), new NoopDialogClickListener()).show();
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

	private void showLoading() {
		listView.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);
		retryButton.setVisibility(View.GONE);
		messageView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Despite the name, this fetches prices for cardId and cdId; a new task is built per call and
	 * an IllegalStateException is only printed.
	 */
	private void loadCredits() {
		AsyncTask<Integer, Integer, CreditsPriceResponse> task = new CreditsPriceTask(getContext(), cardId, cdId, this);
		try {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{android.R.attr.data});
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
}
