package com.synera.cards.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentManager;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.synera.cards.client.services.CheckVersionService;
import com.synera.cards.client.services.GcmRegisterService;
import com.synera.cards.client.view.AccountAuthenticatorActivity;

import app.task.BaseTask.TaskListener;
import app.task.SyncCardsTask;
import app.ui.BackgroundTaskFragment;
import app.util.ContextUtils;

public class FullscreenWebview extends AccountAuthenticatorActivity implements TaskListener {

	WebView webView;
	private BackgroundTaskFragment taskFragment;
	/**
	 * Cleared once the login redirect is seen, so a completed login is not logged out when the
	 * screen stops.
	 */
	private boolean logoutOnStop = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullwebview);

		// Get reference to the webview in the xml layout
		webView = (WebView) findViewById(R.id.fullscreen_webview);
		WebSettings settings = webView.getSettings();

		// Remote WebView debugging is turned on only in debuggable builds.
		WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

		// Force links and redirects to open in the WebView instead of in a browser
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The redirect is caught as the page starts, and stopLoading keeps the WebView
				// from trying to load the custom scheme.
				if (url.startsWith("synera://card/login")) {
					logoutOnStop = false;
					// The login redirect carries username, token and uid in its path.
					String[] userdata_str = url.substring(20).split("/");
					String username = userdata_str[0];
					String token = userdata_str[1];
					String uid = userdata_str[2];
					saveAccount(username, uid, token);
					view.stopLoading();
				}

			}
		});

		// Allow JavaScript to run
		settings.setJavaScriptEnabled(true);

		FragmentManager fm = getSupportFragmentManager();
		taskFragment = (BackgroundTaskFragment) fm.findFragmentByTag("task");

		// If not retained (or first time running), we need to create it.
		if (taskFragment == null) {
			taskFragment = new BackgroundTaskFragment();
			fm.beginTransaction().add(taskFragment, "task").commit();
		}

		// Without intent data, nothing is loaded.
		Uri data = getIntent().getData();
		if (data != null) {
			String sUrl = data.toString();
			webView.loadUrl(sUrl);
		}
	}

	@Override
	public void onPreExecute() {

	}

	@Override
	public void onProgressUpdate(Bundle progress) {

	}

	@Override
	public void onPostExecute(Object result) {
		Bundle res = (Bundle) result;
		// Only a successful getcards result moves on; MycardsActivity receives the token string
		// from the task result.
		if (res.getBoolean("status") && res.getString("task").contentEquals("getcards")) {
			String username = res.getString("token");
			Intent intent = new Intent(getApplicationContext(), MycardsActivity.class);
			intent.putExtra("token", username);
			startActivity(intent);
			setResult(1, null);
			finish();
			Intent resultIntent = new Intent();
			resultIntent.putExtra("webcall", true);
			this.setResult(RESULT_OK, resultIntent);
			finish();
			finish();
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
	public void onResume() {
		super.onResume();

		// Logs 'install' and 'app activate' App Events.
		AppEventsLogger.activateApp(this.getApplication(), getString(R.string.facebook_adid));
	}

	@Override
	protected void onStop() {
		// Leaving before the login redirect ends the Facebook login session.
		if (this.logoutOnStop)
			LoginManager.getInstance().logOut();
		super.onStop();
	}


	/**
	 * Registers the signed-in account, starts services and periodic sync, and then runs
	 * SyncCardsTask, whose result comes back to onPostExecute.
	 */
	public void saveAccount(String username, String uid, String token) {
		ContextUtils.setNewSync(this, true);

		String accountType = getString(R.string.account_type);
		Account account = new Account(username, accountType);

		final AccountManager am = AccountManager.get(this);
		// Returns false when the account cannot be added, for example when it already exists. In
		// that case no user data is written and GCM registration is skipped, but the version
		// check, sync setup and card task still run.
		boolean success = am.addAccountExplicitly(account, "", null);
		boolean newAccount = false;
		if (success) {
			am.setUserData(account, "token", token);
			am.setUserData(account, "uid", uid);
			newAccount = true;
			Bundle userdata = new Bundle();
			userdata.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			userdata.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			userdata.putString(AccountManager.KEY_AUTHTOKEN, token);

			setAccountAuthenticatorResult(userdata);
		}

		if (newAccount) {
			Intent intent = new Intent(this, GcmRegisterService.class);
			startService(intent);
		}


		Intent intent = new Intent(this, CheckVersionService.class);
		startService(intent);
		ContentResolver.setIsSyncable(account, getString(R.string.account_authority), 1);
		ContentResolver.setSyncAutomatically(account,  getString(R.string.account_authority), true);
		// The interval is in seconds, so cards sync every five minutes.
		ContentResolver.addPeriodicSync(account, getString(R.string.account_authority), new Bundle(), 300);

		// The token travels in the progress bundle to SyncCardsTask.
		Bundle progress = new Bundle();
		progress.putString("token", token);
		SyncCardsTask task = new SyncCardsTask(this, this);
		if (taskFragment != null)
			taskFragment.startTask(progress, task);
	}
}
