/*
 * Hosts the profile-editing web page in a WebView and turns its browser events into native
 * actions. onCreate takes the user id, email, social token and card id from the launch extras or,
 * after recreation, from saved state. It builds the editprofile URL with client, locale, login
 * token and device uuid parameters, then loads it. The chrome client sends JavaScript confirms to
 * a native dialog, file pickers to PickActivity and geolocation prompts to the runtime location
 * permission flow. The web client watches for custom-scheme URLs that either log the user out or
 * end the screen with a result, and the pending file and geolocation callbacks sit in fields until
 * the activity and permission results answer them.
 */
package com.synera.cards.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.login.LoginManager;
import com.synera.cards.client.services.CheckVersionService;
import com.synera.cards.client.view.ToolAppActivity;
import com.synera.imagepickercropper.PickActivity;

import java.util.Locale;

import app.util.QrCodeGenerator;
import app.config.ApiConfig;
import app.util.CardApi;
import app.util.ContextUtils;

public class ProfileActivity extends ToolAppActivity implements DialogInterface.OnClickListener {
 
	private String uid;
	private String socialToken;
	private String cardId;
	private boolean showProfile;
	private String email;
	private ProgressBar progressBar;
	private WebView webView;
	private ProfileActivity activity;
	private ProfileActivity context;
    /**
     * Holds the WebView's pending file-chooser callback between onShowFileChooser and
     * onActivityResult; it is reset to null after each answer, so null means no chooser request is
     * outstanding.
     */
    public ValueCallback<Uri[]> filePathCallback;
    
    /**
     * Stored by requestLocationPermission so onRequestPermissionsResult can grant the same origin
     * once the user answers the system prompt.
     */
    GeolocationPermissions.Callback geoCallback;
    String geoOrigin = "";
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(requestCode == 100 && requestCode==100){
			if(filePathCallback == null) { 
				return;
			}
            // parseResult turns the picker's result code and intent into the Uri array, or null
            // when the pick was cancelled, and that value is what the page's file input receives.
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            filePathCallback = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first walks the WebView history; only when no earlier page is left does it ask
		// CardApi for a sync and then leave the screen.
		if (webView.canGoBack()) { 
			webView.goBack(); 
		} else { 
			CardApi api = new CardApi(this, ApiConfig.appName); 
			api.requestSync();
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Serves as the button listener of the network-error dialog shown from onReceivedError, so
		// dismissing that dialog closes the whole screen.
		dialog.dismiss();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		activity = this;
		context = this;
		// Launch extras take priority; saved state is read only when the launching intent carries
		// no extras at all.
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			uid = extras.getString("uid");
			showProfile = extras.getBoolean("profile", false); 
			cardId = extras.getString("cardid");
			email = extras.getString("email"); 
			socialToken = extras.getString("socialtoken"); 
		}else if(savedInstanceState != null) {  
			// Saved state does not restore uid, so it comes from the first account id. A missing
			// email becomes null and a missing social token becomes an empty string.
			String[] accounts = QrCodeGenerator.getAccountIds(this);
			uid = accounts[0];
			if (savedInstanceState.containsKey("email")) {
				email = savedInstanceState.getString("email");
			} else {
				email = null;
			} 
			if (savedInstanceState.containsKey("socialtoken")) { 
				socialToken = savedInstanceState.getString("socialtoken"); 
			} else { 
				socialToken = "";
			}
			if (savedInstanceState.containsKey("profile")) { 
				showProfile = savedInstanceState.getBoolean("profile");
				cardId = savedInstanceState.getString("cardid");
			} else { 
				showProfile = false;
			}
		}

		String profile_url="";
		String locale = Locale.getDefault().getLanguage(); 
		
		// Three URL shapes: with a uid, that user's profile is edited; otherwise user 0 is used
		// with the encoded email and social token, or with the social token alone. Example: uid 42
		// and locale en give baseUrl + editprofile/42?client=<app name>&locale=en.
		if (uid != null && !uid.isEmpty()) {
			profile_url = ApiConfig.baseUrl+"editprofile/"+uid+"?client="+getString(R.string.default_app_name)+"&locale="+locale;
		} else if (email != null && !email.isEmpty()) { 
			profile_url = ApiConfig.baseUrl+"editprofile/0?client="+getString(R.string.default_app_name)+"&locale="+locale+"&email=" + Uri.encode(email) + "&socialtoken=" + Uri.encode(socialToken);
		} else { 
			profile_url = ApiConfig.baseUrl+"editprofile/0?client="+getString(R.string.default_app_name)+"&locale="+locale+"&socialtoken=" + socialToken;
		}

		String token = CardApi.findToken(this);
		String uuid = CardApi.getDeviceUuid(this);
		// Optional parameters are appended in a fixed order: msg carrying the card id when
		// showProfile is set, then token and uuid, each only when non-empty.
		if (showProfile) { 
			profile_url += "&msg=" + cardId;
		}
		if(token!=null && !token.isEmpty()){
			profile_url+="&token="+token;
		}
		if(uuid!=null && !uuid.isEmpty()){
			profile_url+="&uuid=" + uuid;
		}
		
		progressBar = (ProgressBar)findViewById(R.id.ProgressBarWeb);

		webView = (WebView) findViewById(R.id.webview); 
		if(webView != null) { 
			
			WebSettings settings = webView.getSettings(); 
			// Remote debugging of page content is turned on only when the installed build is
			// marked debuggable.
			WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
			settings.setJavaScriptEnabled(true);
			settings.setDomStorageEnabled(true);
			// LOAD_NO_CACHE makes every load fetch the profile page from the network rather than a
			// cached copy.
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			settings.setAllowFileAccess(true);
			settings.setAllowContentAccess(true);

			webView.loadUrl(profile_url);
			
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
					requestLocationPermission(origin, callback);
				} 
				
                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
                {
                    // Returning true tells the WebView that the native dialog will settle the
                    // JsResult; OK confirms it, and the negative button hands the same result to
                    // JsCancelClickListener.
                    new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new ConfirmClickListener(result))
                        .setNegativeButton(android.R.string.cancel, new JsCancelClickListener(result))
                        .create()
                        .show();
                    return true;
                };
				
				@Override
				public void onProgressChanged(WebView view, int newProgress) {  
					progressBar.setProgress(newProgress);
					super.onProgressChanged(view, newProgress);
				}

				@Override
				public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams filePathParams) { 
					// A still-pending callback from an earlier chooser is answered with null
					// first, so that request ends before the new one takes its place.
					if (activity.filePathCallback != null) {
						activity.filePathCallback.onReceiveValue(null);
						activity.filePathCallback = null;
					}
					activity.filePathCallback = filePathCallback;
					Intent mediaPickerIntent = new Intent(activity.context, PickActivity.class);
					// Request code 100 routes the picker's result to onActivityResult, which
					// answers the callback stored just above.
					activity.startActivityForResult(mediaPickerIntent, 100);
					return true;
				}
			});

			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) { 
					progressBar.setVisibility(View.GONE);
					super.onPageFinished(view, url);
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// An exact match on the login URL signs the user out; any other custom-scheme
					// URL ends the screen with a result; ordinary pages show the progress bar.
					// Hiding the view and stopping the load keep the scheme URL from being
					// rendered as a page.
					if(url.contentEquals("cardhost://card/login/")) { 
						view.setVisibility(View.GONE); 
						view.stopLoading(); 
						logOutAndRemoveAccounts();
					}else if (url.contains("cardhost://")) {
						view.setVisibility(View.GONE); 
						view.stopLoading();  
						Intent result = new Intent(); 
						result.putExtra("result", true);
						String [] split = url.split("/");
						if(split.length > 4 && split.length <= 7){
							url = new StringBuilder(url).append(split[4]).toString();
						} 
						result.putExtra("url", url);
						setResult(RESULT_OK, result); 

						// When this activity is embedded in a parent, the result is also set on
						// the parent, so whichever activity the caller started receives it.
						if(getParent() == null){ 
							setResult(RESULT_OK, result);
						} else { 
							getParent().setResult(RESULT_OK, result);
						}  

						// CheckVersionService is started before the screen finishes.
						startService(new Intent(getApplicationContext(), CheckVersionService.class));
						activity.finish();
					} else { 
						progressBar.setVisibility(View.VISIBLE);
						super.onPageStarted(view, url, favicon);
					}
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					// Failures on custom-scheme URLs are ignored because onPageStarted handles
					// them. Other failures swap in the bundled error page and show a dialog whose
					// button, this activity's onClick, closes the screen.
					if(!failingUrl.contains("cardhost://")){
						view.stopLoading();
						view.loadUrl("file:///android_asset/error.html");
						ContextUtils.showDialog(getString(R.string.MSG_NETWORK_ERROR), activity, activity);
					}
				} 
			});
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home follows the same WebView history as back but, unlike onBackPressed, makes no sync
		// request before finishing.
		if (item.getItemId() == android.R.id.home) { 
			if (webView.canGoBack()) { 
				webView.goBack(); 
			} else {
				finish();
			}
			return true;
		} 
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		// Matches the request code passed in requestLocationPermission. A grant answers the stored
		// geolocation callback with allow and retain both true.
		case 1147: 
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
				geoCallback.invoke(geoOrigin, true, true);
			} else {
				ContextUtils.showSettingsSnackbar(webView, "For your convenion please enable location permission", this);
			} 
			return;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only non-null values are saved, and profile is saved only together with a card id, which
		// matches the containsKey check used on restore.
		if (uid != null) {
			outState.putString("uid", uid);
		}
		if (email != null) {
			outState.putString("email", email);
		}
		if (socialToken != null) {
			outState.putString("socialtoken", socialToken);
		}
		if (cardId != null) {
			outState.putBoolean("profile", showProfile);
			outState.putString("cardid", cardId);
		}
		super.onSaveInstanceState(outState);
	}

	public void logOutAndRemoveAccounts() {
		// Signs out of the Facebook login, then removes every account of this app's account type.
		// removeAccount is asynchronous and no callback is given, so removal may complete after
		// this method returns.
		LoginManager.getInstance().logOut();
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(context.getResources().getString(R.string.account_type));
		for (int i = 0; i < accounts.length; i++) {
			Account acc = accounts[i];
			accountManager.removeAccount(acc, null, null);
		}
	}

	public void requestLocationPermission(String origin, GeolocationPermissions.Callback callback) {
		geoOrigin = origin;
		geoCallback = callback;
		// Only coarse location is checked, and if it is granted the origin is allowed at once.
		// When a rationale is due for both permissions, a snackbar pointing to settings is shown
		// instead of requesting again.
		if (ContextCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) { 
			callback.invoke(origin, true, true);
		} else {
			if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION) && shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_COARSE_LOCATION)) { 
				ContextUtils.showSettingsSnackbar(webView, "For your convenion please enable location permission", this);
			} else {
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION },
						1147); 
			}
		}
	}
}
