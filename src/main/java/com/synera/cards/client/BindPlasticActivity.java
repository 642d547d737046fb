/*
 * Lets the user attach a physical plastic card to a stored online card, or remove an attached one,
 * by typing or scanning its code. The bound flag, set in initViews from the card's stored plastic
 * code, decides the button label, the confirm dialog text, which code submitBinding sends and what
 * a successful result toggles. Work runs through a BackgroundTaskFragment whose callbacks arrive
 * in onPreExecute and onPostExecute. Scans come back via request 120 and profile edits via request
 * 100; a 311 failure while adding leads to the profile screen, and returning from it resubmits.
 */
package com.synera.cards.client;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import app.task.BaseTask;
import app.task.BindPlasticTask;
import app.task.GetOnlineDescriptionTask;
import app.ui.BackgroundTaskFragment;
import app.util.ContextUtils;
import app.util.ImageLoader;

import app.util.QrCodeGenerator;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.ToolAppActivity;

import app.config.ApiConfig;

public class BindPlasticActivity extends ToolAppActivity implements View.OnClickListener, BaseTask.TaskListener {

	private BackgroundTaskFragment task;
	EditText plasticInput;
	Button bindButton;
	/**
	 * Starts true, but initViews sets it in both of its branches before any user action; it is
	 * true when the card already has a plastic code.
	 */
	boolean bound = true;
	private String cardId;
	private ProgressDialog progressDialog;
	/**
	 * Code passed in the launching intent. It is read only on first creation, never from saved
	 * state, so a recreated activity does not re-prompt for it.
	 */
	private String initialCode = null;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request 100 returns from the profile screen opened after a 311 bind failure.
		if(requestCode == 100)
		{
			if(data!= null)
			{
					Bundle extras = data.getExtras();
					if (extras != null) {
						String url = extras.getString("url");
						String[] aurl = url.split("/");
						ContextUtils.setUsername(this,aurl[7]);
					}
					// Profile saved: the bind is retried, flagged as coming from the profile step.
					if (resultCode == Activity.RESULT_OK) {
						submitBinding(true);
					}
			}
		}
		else if(requestCode == 120)
		{
			// Request 120 is the QR scanner. A non-empty "code" extra is used directly as the
			// plastic code; otherwise the raw "result" string is parsed.
			if (resultCode == Activity.RESULT_OK && data!=null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					String code = bundle.getString("result");
					String plastic = bundle.getString("code");
					if(plastic!=null && !plastic.isEmpty()){
						plasticInput.setText(plastic);
						showConfirmDialog();
					}
					else{
						// scanned card code: the third segment holds the card number, the fourth the plastic code
						if (code.startsWith("ldcd://BP")) {
							String[] codeSegment = code.split(":");
							String uuid = "OL" + Integer.valueOf(codeSegment[2].substring(1));
							String plastic_code = codeSegment[3];
							if (uuid.contentEquals(cardId)) {
								plasticInput.setText(plastic_code);
								showConfirmDialog();
							} else {
								ContextUtils.showAlert(this, "Use wrong plastic cards");
							}
						}
						else
						{
							// Any other scanned text is taken as the plastic code as it is.
							plasticInput.setText(code);
							showConfirmDialog();
						}
					}

				}
			}
		}
	}

	/**
	 * profile is true only for the resubmission after the profile screen; the confirm dialog
	 * passes false.
	 */
	private void submitBinding(Boolean profile){

		InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (inputManager != null && this.getCurrentFocus() != null)

			inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),

					InputMethodManager.HIDE_NOT_ALWAYS);

		Bundle taskWorkerArgs = new Bundle();
		taskWorkerArgs.putString("card_id", cardId);
		// Removing sends the stored code, while adding sends the typed text; isbind is the inverse
		// of bound.
		taskWorkerArgs.putString("plastic",bound ? getPlasticCode() : plasticInput.getText().toString());
		taskWorkerArgs.putBoolean("isbind",!bound);
		taskWorkerArgs.putBoolean("profile",profile);

		BindPlasticTask bindTask = new BindPlasticTask(this, this);
		BackgroundTaskFragment taskFragment = this.task;
		// If the task fragment is missing, nothing is submitted.
		if (taskFragment != null)
			taskFragment.startTask(taskWorkerArgs, bindTask);
	}

	/**
	 * Reads the card's plastic code from the online cards provider with spaces stripped, so "1234
	 * 5678" becomes "12345678". Returns null when no row matches or any query error occurs.
	 */
	private String getPlasticCode()
	{
		String plastic_code=null;
		try {
			Uri uri = CardProvider.CARDS_ONLINE_URI;
			String[] cardFileds = new String[]{"plastic_code"};
			String selection = "_id like ? ";
			String[] selectArgs = new String[]{cardId};
			Cursor cursor = getContentResolver().query(uri, cardFileds, selection, selectArgs, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					plastic_code = cursor.getString(0).replace(" ","");
				}
			} finally {
				if (cursor != null) cursor.close();
			}
		} catch (Exception ignore) {}
		return plastic_code;
	}

	@Override
	public void onAllFinished() {

	}

	@Override
	public void onAttatchAgain() {

	}

	@Override
	public void onCancelled() {

	}

	@Override
	public void onClick(View v) {

		if(v.getId() == R.id.bind_plastic){
			showConfirmDialog();
		}
		else if(v.getId() == R.id.barcode_scan)
		{
			openQrScanner();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_plastic);
		if (savedInstanceState != null){
			cardId = savedInstanceState.getString("card_id");
		}
		else {
			Intent intent = getIntent();
			cardId = intent.getStringExtra("card_id");
			initialCode = intent.getStringExtra("code");
		}

		initViews();

		final FragmentManager fm = getSupportFragmentManager();
		// Looked up by tag so that a recreated activity reuses the existing task fragment instead
		// of adding a second one.
		task = (BackgroundTaskFragment) fm.findFragmentByTag("task");
		if (task == null) {
			task = new BackgroundTaskFragment();
			fm.beginTransaction().add(task, "task").commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_add_photo:
				this.openQrScanner();
				break;
			case android.R.id.home:
				this.finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Wires the views and derives bound from the stored plastic code. It also runs again whenever
	 * a non-bind task, such as the description refresh, finishes.
	 */
	private void initViews() {

		bindButton = (Button) findViewById(R.id.bind_plastic);
		bindButton.setOnClickListener(this);
		findViewById(R.id.barcode_scan).setOnClickListener(this);
		plasticInput = (EditText) findViewById(R.id.plastic_id);
		String plastic_code = getPlasticCode();

		// An empty value or the literal string "null" both count as no plastic.
		if (plastic_code != null && !plastic_code.isEmpty() && !plastic_code.contentEquals("null")) {
			bound = true;
			bindButton.setText(getString(R.string.remove_plastic));
			plasticInput.setVisibility(View.GONE);
			ImageView v = (ImageView) findViewById(R.id.plastic_img);
			String plastic_card_img=null;
			Uri uri = CardProvider.CARDS_ONLINE_URI;
			String[] cardFileds = new String[]{"plastic_card_img"};
			String selection = "_id like ? ";
			String[] selectArgs = new String[]{cardId};
			Cursor cursor = getContentResolver().query(uri, cardFileds, selection, selectArgs, null);
			if (cursor != null && cursor.moveToFirst()) {

				// The stored image path is appended to the API base URL; a bound card shows its
				// front image.
				plastic_card_img = ApiConfig.BASE_URL + cursor.getString(0);
			}
			if (cursor != null) cursor.close();
			ImageLoader.getInstance(this).loadWithResPlaceholder(plastic_card_img, v, R.drawable.plastic_card, 0, 0, 2);
		} else {
			bindButton.setText(getString(R.string.add_pastic));
			plasticInput.setVisibility(View.VISIBLE);
			String image_url=null;
			// An unbound card shows its back image, which is looked up only when a card id exists.
			if(cardId!=null){
				Uri uri = CardProvider.CARDS_ONLINE_URI;
				String[] cardFileds = new String[]{"plastic_card_back_img"};
				String selection = "_id like ? ";
				String[] selectArgs = new String[]{cardId};
				Cursor cursor = getContentResolver().query(uri, cardFileds, selection, selectArgs, null);
				if (cursor != null && cursor.moveToFirst()) {

					image_url = ApiConfig.BASE_URL + cursor.getString(0);
				}
				if (cursor != null) cursor.close();
			}
			if(image_url!=null && !image_url.isEmpty()) {
				ImageView v = (ImageView) findViewById(R.id.plastic_img);
				ImageLoader.getInstance(this).loadWithResPlaceholder(image_url, v, R.drawable.plastic_card, 0, 0, 2);
			}
			bound = false;
		}
		// A code passed in the intent is placed in the input. It opens the add confirmation, or
		// shows only an alert when a plastic is already bound.
		if(initialCode!=null){
			plasticInput.setText(initialCode);
			if(bound){
				ContextUtils.showAlert(this,getString(R.string.MSG_AREADY_BIND));
			}
			else {
				showConfirmDialog();
			}
		}
		BindPlasticTextWatcher textWatcher = new BindPlasticTextWatcher(this);
		this.plasticInput.addTextChangedListener(textWatcher);
		// In add mode the button starts disabled while the input is empty; in remove mode the
		// hidden, empty input does not disable it.
		if(plasticInput.length() <= 0 && !bound) bindButton.setEnabled(false);
	}

	/**
	 * Nothing is sent until the user confirms, and the button, scans and the intent code all go
	 * through this dialog.
	 */
	private void showConfirmDialog() {

		String title = getString(R.string.alert_title_confirm_add);
		String msg = getString(R.string.alert_msg_confirm_add);
		if(bound) {
			 title = getString(R.string.alert_title_confirm_remove);
			 msg = getString(R.string.alert_msg_confirm_remove);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
				.setMessage(msg)
				.setCancelable(true)
				.setNegativeButton(android.R.string.no, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						submitBinding(false);
					}
				});
		builder.create().show();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the card id survives recreation; bound is recomputed by initViews.
		if(cardId!=null) {
			outState.putString("card_id", cardId);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Handles the "bindplastic" result here; a result from any other task, such as the description
	 * refresh, rebuilds the views.
	 */
	@Override
	public void onPostExecute(Object result) {
		Bundle taskResultBundle = (Bundle) result;

		// The update broadcast is sent only when the progress dialog was still showing.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
				ContextUtils.sendAction(this,"updateinformation");
			}
		}
		String task = taskResultBundle.getString("task");
		if(task.contentEquals("bindplastic")){
			// On success bound flips and a description refresh for this card starts. Result code 2
			// is returned with MESSAGE "refresh", and the activity finishes.
			if(taskResultBundle.getBoolean("status")){
				if(bound) {
					bindButton.setText(getString(R.string.add_pastic));
					plasticInput.setVisibility(View.VISIBLE);
					bound = false;
				}
				else{
					bound = true;
					bindButton.setText(getString(R.string.remove_plastic));
					plasticInput.setVisibility(View.GONE);

				}
				Bundle taskWorkerArgs = new Bundle();
				taskWorkerArgs.putString("CardID", cardId);
				GetOnlineDescriptionTask descriptionTask = new GetOnlineDescriptionTask(this,this);
				this.task.startTask(taskWorkerArgs, descriptionTask);

				Intent intent=new Intent();
				intent.putExtra("MESSAGE","refresh");
				setResult(2,intent);
				finish();
			}
			else{
				taskResultBundle.getInt("code");
				// A 311 failure while adding opens the profile screen for request 100, with the
				// first account entry as uid. Every other failure, and any failure while removing,
				// shows the server message.
				if(bound || taskResultBundle.getInt("code") != 311){
					ContextUtils.showAlert(this,taskResultBundle.getString("msg"));
				}
				else {
					Intent intent = new Intent(getBaseContext(), ProfileActivity.class);
					String accountName = QrCodeGenerator.getAccountInfo(this)[0];
					intent.putExtra("uid", accountName);
					intent.putExtra("cardid", cardId);
					intent.putExtra("profile", true);
					this.startActivityForResult(intent, 100);
				}
			}
		}
		else {
			initViews();
		}
	}

	@Override
	public void onPreExecute() {
		progressDialog = ProgressDialog.show(this, "", getString(R.string.binding));
	}

	@Override
	public void onProgressUpdate(Bundle bundle) {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request 1235 is the camera permission asked for in openQrScanner; granting it opens the
		// scanner straight away.
		if (requestCode == 1235) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Intent intent = new Intent(this, QrScannerActivity.class);
				this.startActivityForResult(intent, 120);
			} else {
				ContextUtils.showCustomToast(this, getString(R.string.ask_qr_permission));
			}
		}
	}

	/**
	 * Opens the scanner for request 120 when the camera is allowed. After an earlier denial a
	 * settings snackbar is shown instead; otherwise permission is requested.
	 */
	private void openQrScanner() {
		if (this.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			Intent intent = new Intent(this, QrScannerActivity.class);
			this.startActivityForResult(intent, 120);
		} else {
			if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
				ContextUtils.showSettingsSnackbar(this.findViewById(R.id.content), "For qr scan please allow camera permission", this);
				return;
			} else {
				requestPermissions(new String[]{Manifest.permission.CAMERA}, 1235);
			}
			return;
		}
	}

}
