/*
 * Shows one card's credit history and lets the user buy more credit or spend it through a payment
 * code. Credit details come from the launching intent or from saved state. A CreditHistoryFragment
 * fills the container, the buy menu item stacks a CreditPriceFragment over it, and buyMode tracks
 * which one is on top. A pending code is confirmed in a dialog once the credit unit is known,
 * either at once or after CreditTask reports the card's credits to onCreditsLoaded. Confirming
 * starts UseCouponTask through the retained BackgroundTaskFragment, and its result comes back to
 * onPostExecute; a receiver registered in onResume handles logout, progress dismissal and refresh
 * broadcasts.
 */
package com.synera.cards.client;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.appevents.AppEventsLogger;
import com.synera.cards.client.models.Credit;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.ToolAppActivity;

import app.task.BaseTask.TaskListener;
import app.task.CreditTask;
import app.task.CreditTask.CreditListener;
import app.task.UseCouponTask;
import app.ui.BackgroundTaskFragment;
import app.ui.CreditHistoryFragment;
import app.ui.CreditPriceFragment;
import app.ui.StoreFragment.OnlineCardListener;
import app.util.ContextUtils;

import java.util.ArrayList;

/**
 * Acts as the listener for the store, for background tasks and for credit loading, so each of
 * these reports back to this activity.
 */
public class CreditsActivity extends ToolAppActivity implements
OnlineCardListener, TaskListener, CreditListener{

	static public boolean active = false;
	/**
	 * Points at the started instance between onStart and onStop. The confirm dialog passes it to
	 * UseCouponTask as both context and listener, so it is null while the activity is stopped.
	 */
	static public CreditsActivity current = null;

	private String cardId;
	private String cdId;
	private String currentCredit;
	private String creditName;
	private String creditUnit;
	/**
	 * Compared against requiredAmount when Yes is pressed in the confirm dialog.
	 */
	private double creditBalance;
	/**
	 * Amount the user is about to spend, taken from field 3 of the code or typed into the amount
	 * dialog.
	 */
	private double requiredAmount;
	private boolean canBuy = false;
	private BackgroundTaskFragment taskFragment;
	private Menu menu;
	private String pendingCode = null;
	/**
	 * Colon-separated code handed to UseCouponTask; after splitting, field 3 holds the amount and
	 * field 4 the purpose text.
	 */
	private String paymentCode;
	private String merchantName = null;
	private ProgressDialog progressDialog;
	CreditsActivity self;
	/**
	 * Stops a second confirm dialog from opening while one is up; it is reset by either button, by
	 * dismissal or by an invalid code.
	 */
	boolean confirming = false;
	private BroadcastReceiver receiver;
	private String updateAction;
	private String progressDismissAction;
	private String logoutAction;
	/**
	 * True while the purchase fragment is stacked over the history; it drives the title prefix and
	 * hides the buy item.
	 */
	boolean buyMode = false;

	/**
	 * Unlike updateBuyMenuItem, this only touches the buy item when buying is allowed, and then
	 * shows it only outside buy mode.
	 */
	private void updateActionBar(){
		if (this.menu != null) {
			if (this.canBuy && !buyMode)
				this.menu.findItem(R.id.action_buy_credit).setVisible(true);
			else if (this.canBuy)
				this.menu.findItem(R.id.action_buy_credit).setVisible(false);
		}

		if (buyMode)
			getSupportActionBar().setTitle("Purchase " + this.creditName);
		else
			getSupportActionBar().setTitle(this.creditName);
	}

	public boolean isCanBuy(){
		return this.canBuy;
	}

	public void setCreditInfo(double balance, String id, String name, String unit, boolean canbuy){
		this.currentCredit = id;
		this.creditBalance = balance;
		this.creditName = name;
		this.creditUnit = unit;
		this.canBuy = canbuy;

		getSupportActionBar().setTitle(this.creditName);

		updateBuyMenuItem();

		if (this.pendingCode != null){
			this.pendingCode = this.pendingCode.replace("ldcd://", "");
			showConfirmDialog(this.pendingCode);
			this.pendingCode = null;
		}
	}

	public void updateBuyMenuItem(){
		if (this.menu != null) {
			if (this.canBuy)
				this.menu.findItem(R.id.action_buy_credit).setVisible(true);
			else
				this.menu.findItem(R.id.action_buy_credit).setVisible(false);
		}
	}

	/**
	 * Looks the name up first among local cards by card_id, then among online cards by _id, and
	 * returns null when neither has a row; only the confirm dialog text uses it.
	 */
	public String getCardName(){
		String cardName = null;

		Cursor cursor = getContentResolver().query(
			CardProvider.CARDS_URI,
			new String[]{"name"},
			"card_id LIKE ?",
			new String[]{cardId},
			"card_id asc limit 1"
		);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			cardName = cursor.getString(0);
		}
		if (cursor != null)
			cursor.close();

		if (cardName == null) {
			cursor = getContentResolver().query(
				CardProvider.CARDS_ONLINE_URI,
				new String[]{"name"},
				"_id LIKE ?",
				new String[]{cardId},
				"_id asc limit 1"
			);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				cardName = cursor.getString(0);
			}
			if (cursor != null)
				cursor.close();
		}

		return cardName;
	}

	@Override
	public void createProgress(){
		// Reuses a dialog that is still showing, so repeated task starts do not stack progress
		// dialogs.
		if (progressDialog == null || !progressDialog.isShowing())
			progressDialog = ProgressDialog.show(this, "", getString(R.string.onlinecard_progress));
	}

	@Override
	public void dismisProgress(){
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	@Override
	public void onError(int code, String msg){
		ContextUtils.showAlert(this, msg);
	}

	@Override
	public void onPreExecute() {
		createProgress();
	}

	@Override
	public void onProgressUpdate(Bundle progress) {

	}

	@Override
	public void onPostExecute(Object res) {
		// Only the UseCoupon result is handled. Status false shows the server message; code 200
		// reports success and refreshes the history; any other code shows the waiting message.
		Bundle bResult = (Bundle) res;

		dismisProgress();

		if (bResult.getString("task").contentEquals("UseCoupon")){
			boolean status = bResult.getBoolean("status");
			String msg = bResult.getString("msg");
			String transactionId = bResult.getString("transaction_id");
			int code = bResult.getInt("code");

			if (status) {
				if (code == 200) {
					ContextUtils.showAlert(this, getString(R.string.credit_used_success));
					// The history fragment is found by the tag it was added under in onCreate.
					CreditHistoryFragment historyFragment = (CreditHistoryFragment)getSupportFragmentManager().findFragmentByTag("storefragment");
					if (historyFragment != null)
						historyFragment.onRefresh();
				}
				else
					ContextUtils.showAlert(this, getString(R.string.credit_used_wating));
			}
			else
				ContextUtils.showAlert(this, msg);
		}
	}

	@Override
	public void onCancelled() {

	}

	@Override
	public void onAttatchAgain() {

	}

	@Override
	public void onAllFinished() {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d("Credit Activity Result", requestCode + ";" + requestCode);
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onBackPressed() {
		// A back-stack entry means the purchase fragment is on top, so buyMode is cleared first.
		// The else branch then resets the title and sets RESULT_OK with buysuccess2, and super
		// either pops the fragment or finishes.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0)
			buyMode = false;

		if (buyMode)
			getSupportActionBar().setTitle("Purchase " + this.creditName);
		else {
			getSupportActionBar().setTitle(this.creditName);
			Intent intent = new Intent();
			intent.putExtra("buysuccess2", true);
			this.setResult(RESULT_OK, intent);
		}

		super.onBackPressed();
		// Runs after super so the buy item reflects the cleared buyMode.
		updateActionBar();
		overridePendingTransition(
			R.anim.left_to_right_re,
			R.anim.left_to_right
		);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;

		// On re-creation, saved state takes precedence. pendingCode and merchantName are read only
		// from the intent, so a re-created activity does not reopen the confirm dialog.
		if (savedInstanceState != null){
			this.cardId = savedInstanceState.getString("cardid");
			this.cdId = savedInstanceState.getString("cdid");
			this.currentCredit = savedInstanceState.getString("now");
			this.creditName = savedInstanceState.getString("name");
			this.creditUnit = savedInstanceState.getString("unit");
			this.buyMode  = savedInstanceState.getBoolean("isbuy");
			this.canBuy  = savedInstanceState.getBoolean("canbuy");
			this.creditBalance  = savedInstanceState.getDouble("dnow");
		}
		else{
			Intent intent = getIntent();
			this.cardId = intent.getStringExtra("cardid");
			this.cdId = intent.getStringExtra("cdid");
			this.currentCredit = intent.getStringExtra("now");
			this.creditName = intent.getStringExtra("name");
			this.creditUnit = intent.getStringExtra("unit");
			this.canBuy = intent.getBooleanExtra("canbuy", false);
			this.pendingCode = intent.getStringExtra("code");
			this.merchantName = intent.getStringExtra("mname");
			this.creditBalance = intent.getDoubleExtra("dnow", 0);
		}

		// Find the retained fragment on activity restarts
		FragmentManager fm = getSupportFragmentManager();
		// The task fragment is looked up by its "task" tag, so a task started before a restart
		// keeps reporting to the new instance.
		taskFragment = (BackgroundTaskFragment) fm.findFragmentByTag("task");
		// If not retained (or first time running), we need to create it.
		if (taskFragment == null) {
			taskFragment = new BackgroundTaskFragment();
			fm.beginTransaction().add(taskFragment, "task").commit();
		}

		// Read once here; the receiver compares incoming actions against these strings.
		updateAction =getString(R.string.action_update_online);
		progressDismissAction = getString(R.string.action_progress_dismiss);
		logoutAction = getString(R.string.action_logout);

		setContentView(R.layout.activity_credit);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (buyMode)
			getSupportActionBar().setTitle("Purchase " + this.creditName);
		else
			getSupportActionBar().setTitle(this.creditName);


		// Only on first creation; after re-creation the fragment manager restores the history
		// fragment itself.
		if (savedInstanceState == null) {

			FragmentManager fm1 = getSupportFragmentManager();
			FragmentTransaction ft = fm1.beginTransaction();
			Fragment pFragment;
			pFragment = new CreditHistoryFragment();
			Bundle args = new Bundle();
			args.putString("cardid", this.cardId);
			args.putString("cdid", this.cdId);
			args.putString("now", this.currentCredit);
			args.putString("name", this.creditName);
			args.putString("unit", this.creditUnit);
			pFragment.setArguments(args);

			ft.replace(R.id.store_container, pFragment, "storefragment");
			ft.commit();
		}

		// With the unit already known, the dialog opens at once. Without it, CreditTask loads the
		// card's credits, and onCreditsLoaded opens the dialog once it finds cdId.
		if (this.pendingCode != null && this.creditUnit != null) {
			this.pendingCode = this.pendingCode.replace("ldcd://", "");
			showConfirmDialog(this.pendingCode);
		}
		else if (this.pendingCode != null){
			CreditTask task = new CreditTask(this, this.cardId, this);
			try{
				task.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					new Integer[]{0}
				);
			}
			catch(IllegalStateException e){
				// executeOnExecutor throws this when the task is already running or finished; the
				// error is only printed.
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.credits, menu);
		if (this.canBuy && !buyMode) {
			menu.findItem(R.id.action_buy_credit).setVisible(true);
		}
		else
			menu.findItem(R.id.action_buy_credit).setVisible(false);

		// Kept so updateActionBar and updateBuyMenuItem can toggle the buy item later.
		this.menu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		// Dismissed before destruction so the progress dialog does not outlive the window.
		dismisProgress();
		super.onDestroy();
		if (receiver != null)
			unregisterReceiver(receiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId()){
			case android.R.id.home:
				FragmentManager fm = getSupportFragmentManager();
				// Up pops the purchase fragment when one is stacked; otherwise it closes the
				// activity with the same slide-out animation as back.
				if (fm.getBackStackEntryCount() > 0) {
					fm.popBackStack();
					buyMode = false;
					updateBuyMenuItem();
				}
				else {
					finish();
					overridePendingTransition(
						R.anim.left_to_right_re,
						R.anim.left_to_right
					);
				}

				if (buyMode)
					getSupportActionBar().setTitle("Purchase " + this.creditName);
				else
					getSupportActionBar().setTitle(this.creditName);
				return true;

			// Stacks the price fragment over the history with a back-stack entry, so back or up
			// returns to the history. The case has no break and falls through to the superclass
			// call.
			case R.id.action_buy_credit:
				FragmentManager fm1 = getSupportFragmentManager();
				FragmentTransaction ft = fm1.beginTransaction();
				Fragment pFragment;
				pFragment = new CreditPriceFragment();
				Bundle args = new Bundle();
				args.putString("cardid", this.cardId);
				args.putString("cdid", this.cdId);
				args.putString("unit", this.creditUnit);
				pFragment.setArguments(args);
				ft.addToBackStack(null);
				ft.add(R.id.store_container, pFragment, "buyfragment");
				ft.commit();
				item.setVisible(false);
				getSupportActionBar().setTitle("Purchase " + this.creditName);
				buyMode = true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Rebuilds the menu so onCreateOptionsMenu applies the current canBuy and buyMode.
		supportInvalidateOptionsMenu();
		// Logs 'install' and 'app activate' App Events.
		AppEventsLogger.activateApp(this.getApplication(), getString(R.string.facebook_adid));

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(this.logoutAction);
		intentFilter.addAction(this.updateAction);
		intentFilter.addAction("updatecredit");
		intentFilter.addAction(this.progressDismissAction);
		intentFilter.addCategory(getString(R.string.account_authority));
		// Drop the receiver of an earlier resume before registering a new one.
		if (receiver != null)
			unregisterReceiver(receiver);
		// Logout finishes the activity, progress dismissal closes the dialog, and updatecredit
		// refreshes the history list.
		receiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {

				if (intent.getAction().contentEquals(self.logoutAction)) {
					finish();
				}
				else if (intent.getAction().contentEquals(self.progressDismissAction)) {
					Bundle extras = intent.getExtras();
					dismisProgress();
				}
				else if (intent.getAction().contentEquals("updatecredit") ){
					CreditHistoryFragment historyFragment = (CreditHistoryFragment)getSupportFragmentManager().findFragmentByTag("storefragment");
					if (historyFragment != null)
						historyFragment.onRefresh();

				}
			}
		};
		// Now we register for logout, update and progress intents.
		this.registerReceiver(receiver, intentFilter);
		updateActionBar();
	}

	@Override
	protected void onSaveInstanceState (Bundle savedInstanceState) {
		// Saved only when a card id is set; the keys match those read back in onCreate.
		if (this.cardId != null) {
			savedInstanceState.putString("cardid", this.cardId);
			savedInstanceState.putString("cdid", this.cdId);
			savedInstanceState.putString("now", this.currentCredit);
			savedInstanceState.putString("name", this.creditName);
			savedInstanceState.putString("unit", this.creditUnit);
			savedInstanceState.putBoolean("canbuy", this.canBuy);
			savedInstanceState.putBoolean("isbuy", this.buyMode);
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		current = this;
	}

	@Override
	public void onStop() {
		super.onStop();
		current = null;
	}

	@Override
	public void onCreditsLoaded(ArrayList<Credit> credits) {

		// Acts only when a code is pending. It copies unit and name from the credit whose cdid
		// equals cdId and opens the dialog, alerting when no credit matches; the confirming flag
		// keeps repeated matches to one dialog.
		if (this.pendingCode != null && this.cdId != null){
			boolean found = false;
			for (int i = 0; i < credits.size(); i ++) {
				if (credits.get(i).cdid.contentEquals(this.cdId)) {
					this.creditUnit = credits.get(i).credit_unit;
					this.creditName = credits.get(i).credit_name;
					this.pendingCode = this.pendingCode.replace("ldcd://", "");
					showConfirmDialog(this.pendingCode);
					found = true;
				}
			}

			if (!found)
				ContextUtils.showAlert(this, String.format("Not have credit with id %s in this card.", this.cdId));
		}
	}



	/**
	 * Checks the amount typed into the amount dialog, builds the question and payment code from
	 * it, and enables Yes only for a positive number. The dialog field is set by showConfirmDialog
	 * after the dialog is shown.
	 */
	final class ConfirmWatcher implements TextWatcher {
		TextView messageView;
		AlertDialog dialog = null;


		public ConfirmWatcher(TextView t){
			messageView = t;
		}

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.length() > 0) {
				Double amount;
				try {
					amount = Double.valueOf(s.toString());
				}
				catch (NumberFormatException e) {
					messageView.setText("");
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					return;
				}
				// Zero or negative amounts clear the question and keep Yes disabled.
				if (amount <= 0) {
					messageView.setText("");
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					return;
				}
				// The unrounded value is kept, so the balance check uses exactly what was typed.
				requiredAmount = amount;
				int rounded = (int) Math.round(amount);

				// For example, 5.0004 rounds to 5 within the 0.001 tolerance, so it is shown and
				// encoded as the whole number 5; 5.25 misses the tolerance and takes the else
				// branch.
				if (Math.abs(amount - rounded) < 0.001){
					messageView.setText(String.format(
						"Confirm using %s %d %s ?",
						creditName,
						rounded, creditUnit
					));
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					// Joins UD:9, the card id without OL padded to six digits, cdId, the amount
					// and a fixed purpose. For example, card OL42, cdid 7 and amount 5 give
					// UD:9000042:7:5:Used credits.
					paymentCode = "UD:9" +
						String.format(
							"%06d",
							Integer.valueOf(
								cardId.replace("OL", "")
							)
						) + ":" +
					cdId + ":" +
					rounded + ":" +
					"Used credits";

				}
				else {
					// %f prints six decimals, so 5.25 shows as 5.250000, while the code gets
					// Double's own text, 5.25.
					messageView.setText(String.format(
						"Confirm using %s %f %s ?",
						creditName,
						amount, creditUnit
					));
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					paymentCode = "UD:9" +
						String.format("%06d", Integer.valueOf(cardId.replace("OL", ""))) + ":" +
						cdId + ":" +
						amount + ":" +
						"Used credits";
				}


			}
			else {
				// Empty input clears the question and disables Yes.
				messageView.setText("");
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

			}
		}
	}

	/**
	 * Opens one of two dialogs depending on field 3 of the code: a fixed Yes/No message when it
	 * parses to a positive amount, or otherwise an amount-entry dialog driven by ConfirmWatcher.
	 * Both dialogs share dialogClickListener.
	 */
	private void showConfirmDialog(final String code){
		if (confirming)
			return;
		confirming = true;
		paymentCode = code;
		String confirmMessage;

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						confirming = false;
						// Yes compares the balance with requiredAmount. UseCouponTask starts with
						// the code only when the balance suffices, and the pending code is dropped
						// either way.
						if (creditBalance < requiredAmount) {
							String msg = getString(R.string.not_enough_credit, creditName);
							ContextUtils.showAlert(self, msg);
						}
						else {
							Bundle progress = new Bundle();
							progress.putString("code", paymentCode);
							UseCouponTask task = new UseCouponTask(current, current);
							if (taskFragment != null)
								taskFragment.startTask(progress, task);
						}
						pendingCode = null;
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						confirming = false;
						break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// With fewer than four fields, the amount stays 0 and the amount-entry dialog is used; a
		// non-numeric field 3 aborts with an alert.
		String[] codeSeq = this.paymentCode.split(":");
		double codeAmount = 0;
		try {
			if (codeSeq.length > 3) codeAmount = Double.valueOf(codeSeq[3]);
		}
		catch (NumberFormatException e) {
			confirming = false;
			ContextUtils.showAlert(this, "Invalid payment code.");
			return;
		}

		if (codeAmount > 0) {
			this.requiredAmount = codeAmount;
			if (this.merchantName != null && !this.merchantName.isEmpty()) {
				// Labels are padded to fixed widths so their values line up in the message.
				confirmMessage = String.format("%-17s %s\n", "Card:", getCardName());
				confirmMessage += String.format("%-13s %s\n", "Merchant:", this.merchantName);
				confirmMessage += String.format("%-17s %s\n", "Credit:", this.creditName);
				confirmMessage += String.format("%-14s %s %s\n\n", "Amount:", codeSeq[3], this.creditUnit);

			}
			else {
				confirmMessage = String.format("%-15s %s\n", "Card:", getCardName());
				confirmMessage += String.format("%-15s %s\n", "Credit:", this.creditName);
				confirmMessage += String.format("%-11s %s %s\n\n", "Amount:", codeSeq[3], this.creditUnit);
			}

			// A purpose of at least two characters in field 4 is used in the question. Otherwise
			// field 4 becomes Used credits, appended when only four fields exist, and the code is
			// rejoined; for example, UD:9000042:7:5 becomes UD:9000042:7:5:Used credits.
			if (codeSeq.length >= 5 && !codeSeq[4].isEmpty() && codeSeq[4].length() >= 2)
				confirmMessage += String.format("Confirm using %s %s for %s ?", codeSeq[3], this.creditUnit, codeSeq[4]);
			else {
				confirmMessage += String.format("Confirm using %s %s %s ?", this.creditName, codeSeq[3], this.creditUnit);
				if (codeSeq.length == 4) {
					ArrayList<String> parts = new ArrayList<>(codeSeq.length);
					for (String part : codeSeq)
						parts.add(part);
					parts.add("Used credits");
					codeSeq = parts.toArray(new String[0]);
				}
				else
					codeSeq[4] = "Used credits";

				this.paymentCode = TextUtils.join(":", codeSeq);
			}

			builder.setMessage(confirmMessage)
			.setTitle("Payment Confirmation")
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					confirming = false;
				}
			})
			.setPositiveButton(getResources().getString(R.string.yes), dialogClickListener)
			.setNegativeButton(getResources().getString(R.string.no), dialogClickListener).show();
		}
		else {
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.dialog_confirm_amount,
			null);

			final TextView edittext = (EditText) layout.findViewById(R.id.msg_amount);
			final TextView msgConfirm = (TextView) layout.findViewById(R.id.msg_confirm);
			TextView msgPrefix = (TextView) layout.findViewById(R.id.msg_prefix);
			if (this.merchantName != null && !this.merchantName.isEmpty()) {
				confirmMessage = String.format("%-17s %s\n", "Card:", getCardName());
				confirmMessage += String.format("%-13s %s\n", "Merchant:", this.merchantName);
				confirmMessage += String.format("%-17s %s\n\n", "Credit:", this.creditName);
			}
			else{
				confirmMessage = String.format("%-15s %s\n", "Card:", getCardName());
				confirmMessage += String.format("%-15s %s\n\n", "Credit:", this.creditName);
			}
			msgPrefix.setText(confirmMessage);

			msgConfirm.setText("");
			ConfirmWatcher watcher = new ConfirmWatcher(msgConfirm);
			edittext.addTextChangedListener(watcher);

			AlertDialog dialog = builder.setView(layout)
			.setTitle("Payment Confirmation")
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					confirming = false;
				}
			})
			.setPositiveButton(getResources().getString(R.string.yes), dialogClickListener)
			.setNegativeButton(getResources().getString(R.string.no), dialogClickListener).show();
			// Yes starts disabled until the watcher sees a valid amount. The watcher gets the
			// dialog only after show, because getButton needs a shown dialog.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			watcher.dialog = dialog;
		}

	}
}
