/*
 * Signs a user in and turns the result into a single stored device account, then hands off to the
 * cards screen. Credentials typed into the two fields go through submitLogin into a LoginTask run
 * by a retained BackgroundTaskFragment, and the task reports back through onPreExecute and
 * onPostExecute. Results from screens started for a result (request codes 100, 200, 300, 400) also
 * fill loginExtras, which is the shared state that setupAccount reads. setupAccount then either
 * opens MycardsActivity or, in shop-debug mode, runs an OnlineCardTask or the consent screen. The
 * outcome of those arrives through the consent view model, onLoaded or onLoadFailed.
 */
package com.synera.cards.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.synera.cards.client.models.ConsentViewmodel;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.services.CheckVersionService;
import com.synera.cards.client.services.GcmBackWorker;
import com.synera.cards.client.services.GcmRegisterServiceForground;
import com.synera.cards.client.view.AccountAuthenticatorActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import app.task.BaseTask;
import app.task.LoginTask;
import app.task.OneLoginTask;
import app.task.OnlineCardTask;
import app.ui.BackgroundTaskFragment;
import app.util.ContextUtils;
import app.util.IdlingResources;

/**
 * Acts as listener for the background tasks and for OnlineCardTask results, and handles touches on
 * the password field itself.
 */
public class LoginActivity extends AccountAuthenticatorActivity implements BaseTask.TaskListener, View.OnTouchListener , OnlineCardTask.OnlineDescriptionListener
{

	/**
	 * Both this field and loginActivity are set to this activity in onCreate; submitLogin passes
	 * them to LoginTask.
	 */
	private LoginActivity appContext;
	/**
	 * Result bundle of the last sign-in. setupAccount reads token, uid, user and msg from it, so
	 * it must be set before that call. It survives recreation through onSaveInstanceState.
	 */
	private Bundle               loginExtras;
	private LoginActivity        loginActivity;
	private EditText             usernameField;
	private EditText             passwordField;
	/**
	 * Token of the first stored account, read in onCreate. When present, the cards screen is
	 * started at once.
	 */
	private String               savedToken = null;
	private Button               loginButton;
	private Button               forgotButton;
	private BackgroundTaskFragment taskFragment;
	/**
	 * Static, so one spinner is shared across instances; onDestroy dismisses and clears it.
	 */
	public static ProgressDialog progressDialog;
	/**
	 * The code from the request-300 result, kept so a failed onelogin task can pass it on to
	 * ProfileActivity.
	 */
	private String accessToken ="";
	private ConsentViewmodel consentViewModel;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		consentViewModel = new ConsentViewmodel();
		consentViewModel.setModeLogin();
		// Observed for this activity's lifecycle. Status 1 retries the online card request. Status
		// 2 logs out of the social login, removes every account of this app's type and closes the
		// screen. Any other value, including null, is ignored.
		consentViewModel.getResponse().observe(this, new Observer() {
			@Override
			public void onChanged(Object o) {
				Integer status = (Integer) o;
				if (status != null && status == 1) {
					retryRequest(LoginActivity.this);
				} else if (status != null && status == 2) {
					LoginManager.getInstance().logOut();
					AccountManager am = AccountManager.get(getApplicationContext());
					Account[] accounts = am.getAccountsByType(getResources().getString(R.string.account_type));
					for (int i = 0; i < accounts.length; i++) {
						am.removeAccount(accounts[i], null, null);
					}
					finish();
				}
			}
		});
		// On recreation the saved state holds the former loginExtras, because onSaveInstanceState
		// copies them into it.
		if (savedInstanceState != null) {
			loginExtras = savedInstanceState;
		}
		setContentView(R.layout.activity_login);
		AccountManager am = AccountManager.get(this);
		Account[] accounts = am.getAccountsByType(getResources().getString(R.string.account_type));

		// Only the first account is checked, since setupAccount keeps at most one of this type.
		// This activity still builds its views afterwards and is not finished here.
		if (accounts.length > 0) {
			savedToken = am.getUserData(accounts[0], "token");
			if (savedToken != null) {
				Intent i = new Intent(this, MycardsActivity.class);
				i.putExtra("token", savedToken);
				startActivity(i);
			}
		}

		FragmentManager fragmentManager = getSupportFragmentManager();

		// Looked up by tag so a fragment kept across a configuration change is reused, instead of
		// a second one being added.
		taskFragment = (BackgroundTaskFragment) fragmentManager.findFragmentByTag("task");
		if (taskFragment == null) {
			taskFragment = new BackgroundTaskFragment();

			fragmentManager.beginTransaction()
			               .add(taskFragment, "task")
			               .commit();
		}

		usernameField = (EditText) findViewById(R.id.login_input_username);
		passwordField = (EditText) findViewById(R.id.login_input_password);
		loginButton = (Button) findViewById(R.id.login_button_login);
		forgotButton = (Button) findViewById(R.id.login_button_forgot);
		forgotButton.setEnabled(true);

		loginActivity = this;
		appContext = this;

		// The login button is enabled only while both fields are non-empty. For example, username
		// "a" with an empty password leaves it disabled.
		TextWatcher t = new TextWatcher() {
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				if (usernameField.length() > 0 && passwordField.length() > 0) {
					loginButton.setEnabled(true);
				}
				else {
					loginButton.setEnabled(false);
				}
			}

			@Override
			public void afterTextChanged(final Editable s) {
			}
		};
		usernameField.addTextChangedListener(t);
		// Touches on the password field go to onTouch, which handles the visibility icon.
		passwordField.setOnTouchListener(this);
		passwordField.addTextChangedListener(t);

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitLogin(LoginActivity.this);
			}
		});

		passwordField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND)
				{
					submitLogin(LoginActivity.this);
				}
				// Returning false lets the editor continue its default handling of the action.
				return false;
			}
		});

		forgotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields are cleared before the reset screen opens. A RESULT_OK carrying a
				// token for request 200 signs in directly in onActivityResult.
				usernameField.setText("");
				passwordField.setText("");
				loginButton.setEnabled(false);
				Intent i = new Intent(appContext, ForgotPasswordActivity.class);
				startActivityForResult(i, 200);
			}
		});

		Intent startIntent = getIntent();
		// Posted to the main thread so it runs after onCreate returns. By default, focus goes to
		// the username field.
		Runnable postAnim = new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
				imm.toggleSoftInputFromWindow(passwordField.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
				usernameField.requestFocus();
			}
		};
		Handler h = new Handler();
		if (startIntent != null) {
			// When a username is passed in, that field is prefilled and focus moves to the
			// password field instead.
			if (startIntent.hasExtra("username")) {
				String userName = startIntent.getStringExtra("username");
				usernameField.setText(userName);
				postAnim = new Runnable() {
					@Override
					public void run() {
						InputMethodManager imm = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
						imm.toggleSoftInputFromWindow(passwordField.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
						passwordField.requestFocus();
					}
				};
			}
		}
		h.post(postAnim);


	}

	/**
	 * Disables the button, hides the keyboard and hands the typed text as "user" and "pass" to a
	 * LoginTask in the task fragment. If no view has focus or the input manager is missing, the
	 * button is re-enabled and nothing is sent.
	 */
	static void submitLogin(LoginActivity activity) {
		if (IdlingResources.DEFAULT_VALUE != 0) {

		}
		final Button b = activity.loginButton;
		if (b != null) {
			b.setEnabled(false);
		}

		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && activity.getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		else {
			if (b != null) {
				b.setEnabled(true);
			}
			return;
		}

		Bundle data = new Bundle();
		data.putString("user", activity.usernameField.getText().toString());
		data.putString("pass", activity.passwordField.getText().toString());

		LoginTask lTask = new LoginTask(activity.appContext, activity.loginActivity);

		// Without the fragment the task never starts and the button stays disabled until the next
		// onPostExecute.
		if (activity.taskFragment != null) {
			activity.taskFragment.startTask(data, lTask);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle b) {

		// Stores loginExtras so onCreate can restore them after recreation.
		if (loginExtras != null) {
			b.putAll(loginExtras);
		}

		super.onSaveInstanceState(b);
	}

	@Override
	public void onPreExecute()
	{
		createProgress();
	}

	@Override
	public void onProgressUpdate(Bundle data)
	{
	}

	@Override
	public void onAttatchAgain() { createProgress(); }

	@Override
	public void onCancelled() {
	}

	@Override
	public void onAllFinished()
	{
	}

	@Override
	public void onPostExecute(Object o)
	{
		// "task" names the finished task and "status" whether it succeeded; a missing status reads
		// as false. On success, login and onelogin store the bundle and build the account,
		// getcards opens the cards screen with "msg", and online does nothing. The spinner is left
		// for those paths to dismiss.
		Bundle bundle = (Bundle) o;

		String taskName = bundle.getString("task");
		Boolean status = bundle.getBoolean("status");
		String msg = bundle.getString("msg");

		Button b = loginButton;
		if (b != null) {
			b.setEnabled(true);
		}

		if (status) {
			if (taskName.contentEquals("login")) {
				loginExtras = bundle;
                setupAccount();
			} else if (taskName.contentEquals("online")) {

			} else if (taskName.contentEquals("onelogin")) {
				loginExtras = bundle;
				setupAccount();
			} else if (taskName.contentEquals("getcards")) {
				openMyCards(msg);
			}
		}
		else {
				// A failed onelogin opens ProfileActivity with a colon-joined social token built
				// from accessToken, answered as request 400. Any other failure shows msg, or the
				// network-error text when msg is null.
				dismisProgress();
				if (taskName.contentEquals("onelogin")) {
					String socialToken = String.format("%s:%s:%s:%s", "oneid", "", accessToken, "118");
					Intent i = new Intent(this, ProfileActivity.class);
					i.putExtra("socialtoken", socialToken);
					startActivityForResult(i, 400);
				} else {
					if (msg == null) {
						msg = getString(R.string.MSG_NETWORK_ERROR);
					}
					ContextUtils.showAlert(this, msg);
					forgotButton.setEnabled(true);
				}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reports app activation to the app-events logger on every resume, using the id from
		// resources.
		AppEventsLogger.activateApp(this.getApplication(), getString(R.string.facebook_adid));

	}

	/**
	 * Turns loginExtras into the one stored account. It saves the token, replaces any existing
	 * account of this type, starts push registration, version check and sync, then chooses the
	 * next screen. loginExtras must be non-null here.
	 */
	private void setupAccount() {
		String token = loginExtras.getString("token");
		String callerUid = loginExtras.getString("uid");
		String accountType = getString(R.string.account_type);
		String username = loginExtras.getString("user");
		String musicsize = "normal";

		Account account = new Account(username, accountType);
		AccountManager am = AccountManager.get(this);
		// A missing or empty token is not saved through ContextUtils but still goes into the
		// account data below.
		if (token != null && !token.isEmpty()) {
			ContextUtils.setToken(LoginActivity.this, token);
		}


		Bundle userData = new Bundle();

		// only one account of this type is kept
		Account[] accounts = AccountManager.get(this).getAccounts();
		for (int i = 0; i < accounts.length; i++) {
			String type = accounts[i].type.intern();
			if (type.contentEquals(getString(R.string.account_type))) {
				AccountManager.get(this).removeAccountExplicitly(accounts[i]);
			}
		}

		userData.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		userData.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		userData.putString(AccountManager.KEY_CALLER_UID, callerUid);
		// The account gets an empty password; the token is kept in its user data and in the result
		// bundle.
		userData.putString(AccountManager.KEY_PASSWORD, "");
		userData.putString(AccountManager.KEY_AUTHTOKEN, token);

		// addAccountExplicitly returns false when the account is not added. In that case token and
		// uid are not written, but the bundle is still set as the result.
		if (am.addAccountExplicitly(account, "", userData)) {
			am.setUserData(account, "token", token);
			am.setUserData(account, "uid", callerUid);
		}

		setAccountAuthenticatorResult(userData);
		// Push registration starts only when its service is not already running. On API 31 (S) and
		// later it is queued through WorkManager instead of starting the foreground service.
		if(!GcmRegisterServiceForground.getRunning()) {
			Intent gcmRegisteringIntent = new Intent(LoginActivity.this, GcmRegisterServiceForground.class);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
				OneTimeWorkRequest gcmbackuppush = new OneTimeWorkRequest.Builder(GcmBackWorker.class)
						                                   .addTag("BACKUP_WORKER_TAG").build();
				WorkManager.getInstance(appContext).enqueue(gcmbackuppush);
			} else
				startForegroundService(gcmRegisteringIntent);
		}
		Intent checkVersion = new Intent(LoginActivity.this, CheckVersionService.class);
		startService(checkVersion);
		ContentResolver.setIsSyncable(account, getString(R.string.account_authority), 1);
		ContentResolver.setMasterSyncAutomatically(true);
		ContentResolver.setSyncAutomatically(account, getString(R.string.account_authority), true);
		Bundle settingsBundle = new Bundle();
		long syncFrequency = 1000;
		// addPeriodicSync takes its period in seconds, so 1000 asks for a sync about every 16.7
		// minutes.
		ContentResolver.addPeriodicSync(account, getString(R.string.account_authority), settingsBundle, syncFrequency);

		// The "msg" value of the login result is what openMyCards passes on as the cards token.
		String tok = loginExtras.getString("msg");
		// In shop-debug mode, consent must be complete first. With consent, the online card task
		// runs and answers in onLoaded or onLoadFailed. Without it, ConsentActivity opens as
		// request 11201, which onActivityResult does not handle.
		if (ContextUtils.isShopDebug(this)) {
			if(ContextUtils.getConsentComplete(this))
			{
				new OnlineCardTask(this, ContextUtils.getAppId(this), musicsize).execute(0);
			}
			else{
				Intent i = new Intent(this, ConsentActivity.class);
				startActivityForResult(i, 11201);
			}
		}
		else {
			openMyCards(tok);
		}

	}

	/**
	 * Starts the cards screen with the given token, reports RESULT_FIRST_USER, sends the
	 * close_welcome action, hides the spinner and finishes this screen.
	 */
	public void openMyCards(String token)
	{
		Intent i = new Intent(getApplicationContext(), MycardsActivity.class);
		i.putExtra("token", token);
		startActivity(i);
		setResult(RESULT_FIRST_USER, null);
		ContextUtils.sendAction(LoginActivity.this, "close_welcome");
		dismisProgress();
		finish();
	}

	@Override
	protected void onDestroy()
	{
		// Clearing the static dialog stops it from keeping a reference to this destroyed activity.
		dismisProgress();
		progressDialog = null;
		super.onDestroy();

	}

	@Override
	public void createProgress()
	{
		// A new dialog is created only when none is showing, so repeated calls do not stack
		// spinners. A bad window token is logged and the reference kept; any other failure clears
		// it.
		if (progressDialog == null || !progressDialog.isShowing()) {

			try {
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.login_progress));
				progressDialog.setIndeterminate(true);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(false);
				progressDialog.show();
			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			} catch (Exception e) {
				progressDialog = null;
			}

		}
	}

	@Override
	public void dismisProgress()
	{
		if (progressDialog != null) {
			try {
				// An IllegalArgumentException raised while closing is logged and ignored.
				progressDialog.cancel();
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onLoadFailed(String taskName,String description, ResultResponse error) {
		// Shows the error text and hides the spinner; the screen stays open for another attempt.
		ContextUtils.showAlert(this, error.msg);
		dismisProgress();
	}

	@Override
	public void onLoaded(String cardid, boolean activate, boolean fromserver, String syneraState, OnlineCard onlineCard) {
		// Opens WebActivity for the loaded card id and closes this screen; the other arguments are
		// not used.
		dismisProgress();
		Intent i = new Intent(this, WebActivity.class);
		i.putExtra("extra.id", cardid);
		ContextUtils.sendAction(LoginActivity.this, "close_welcome");
		startActivity(i);
		finish();
	}


	// tapping the trailing icon of the password field toggles its visibility
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only a finger lift inside the right-hand icon counts. Index 2 of the compound drawables
		// is the right one, so one must be set. With a 600-pixel field and a 48-pixel icon, x from
		// 552 on toggles.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (event.getX() >= (passwordField.getWidth() - passwordField.getCompoundDrawables()[2].getBounds().width())) {

				// A null transformation means the text is visible, so this tap masks it and swaps
				// the icon.
				if (passwordField.getTransformationMethod() == null) {

					passwordField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_password, 0, R.drawable.ic_showpass_all, 0);
					passwordField.setTransformationMethod(new PasswordTransformationMethod());
				} else {

					passwordField.setCompoundDrawablesWithIntrinsicBounds( R.drawable.ic_password, 0, R.drawable.ic_hidepass, 0);

					passwordField.setTransformationMethod(null);
				}

			}
		}
		// Returning false leaves the event unconsumed, so the field still handles the touch
		// itself.
		return false;
	}



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String url;
		String access_token="";
		if(requestCode==100){
			if(resultCode==RESULT_OK){
				createProgress();
				if (data != null) {
					Bundle bundle = data.getExtras();
					url = bundle.getString("url");
					Log.d("DataResponseLogin",bundle.keySet().toString());
					try {
						// the returned url carries token, uid and user as path segments
						String[] seperated = URLDecoder.decode(url, "UTF-8").split("/");
						String reply = seperated[4];
						String token = seperated[5];
						String uid = seperated[6];
						String email = seperated[7];
						if(email==null){
							email=reply;
						}
						// Extras are created when none exist yet. Token, uid and "user" are
						// always replaced with the returned values.
						if(loginExtras==null) {
							loginExtras = new Bundle();
						}
						loginExtras.putString("token", token);
						loginExtras.putString("uid", uid);
						loginExtras.putString("user",email);

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				setupAccount();
			}
			else{
				// A failed or cancelled result only shows an alert.
				ContextUtils.showAlert(this, "Login Fail");
			}
		}
		else if(requestCode==200){
			if(resultCode==RESULT_OK){
				Bundle bundle = data.getExtras();

				// From the password-reset screen, only a bundle carrying a token counts as a
				// sign-in; otherwise nothing happens.
				if(bundle!=null&&bundle.getString("token")!=null) {
					loginExtras = bundle;
					setupAccount();
				}
			}
		}else if(requestCode==400)
		{
			// Unlike request 100, token and uid come from the url only when no extras existed;
			// existing ones are kept and only "user" is replaced. A parse failure, such as a url
			// with fewer than eight segments, is logged and setupAccount still runs.
			if(resultCode==RESULT_OK){

				if (data != null) {
					Bundle bundle = data.getExtras();
					url = bundle.getString("url");
					try {
						String[] seperated = URLDecoder.decode(url, "UTF-8").split("/");
						String token = seperated[5];
						String uid = seperated[6];
						String email = seperated[7];
						if(loginExtras==null) {
							loginExtras = new Bundle();
							loginExtras.putString("token", token);
							loginExtras.putString("uid", uid);
						}
						loginExtras.putString("user",email);

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
				setupAccount();
			}
		}
		else if(requestCode==300){
			// The returned "code" is kept in accessToken and sent with the app id to a
			// OneLoginTask, with this activity as its listener.
			if(resultCode==RESULT_OK){
				access_token = data.getExtras().getString("code");
				accessToken = access_token;

				Bundle loginArgs = new Bundle();
				loginArgs.putString("access_token",access_token );
				loginArgs.putString("appid", getString(R.string.app_id));

				OneLoginTask oneloginTask = new OneLoginTask(LoginActivity.this, LoginActivity.this);

				if (taskFragment != null) {
					taskFragment.startTask(loginArgs, oneloginTask);
				}

			}
			else{
				Log.d("ddd","ohon");
			}
		}
		else if(requestCode!=11201){
			Log.d("ddd","ohon");
		}
	}

	/**
	 * Reruns the online card request with the same app id and "normal" size that setupAccount
	 * uses.
	 */
	static void retryRequest(LoginActivity activity) {
		new OnlineCardTask(activity, ContextUtils.getAppId(activity), "normal").execute(0);
	}
}
