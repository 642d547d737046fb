/*
 * Shows an about page: the action bar subtitle carries the app name and version, and a WebView
 * loads a language-specific about page from the API base URL. Back and the up button both leave
 * with the same reverse slide animation, and each resume reports app activation to the app-events
 * logger.
 */
package com.synera.cards.client;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import com.facebook.appevents.AppEventsLogger;
import com.synera.cards.client.view.ToolAppActivity;

import app.config.ApiConfig;

public class AboutActivity extends ToolAppActivity {

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
		StringBuilder builder = new StringBuilder();
		builder.append(getResources().getString(R.string.app_name) + " ");
		// Stays empty if the package lookup fails, so the subtitle then shows the version label
		// with a blank value.
		String version="";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		builder.append(getResources().getString(R.string.pref_about_version,version));
		actionBar.setSubtitle(builder.toString());


		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		WebView webView = (WebView) findViewById(R.id.wv_about);
		webView.getSettings().setJavaScriptEnabled(true);

		// Remote WebView debugging is switched on only for debuggable builds.
		if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
		{
			WebView.setWebContentsDebuggingEnabled(true);
		}
		// Placeholder text shown until the loadUrl call below replaces it.
		webView.loadData("Loading..", "text/html", "utf-8");

		String lang = "en";
		// getISO3Language gives three-letter codes, so Thai arrives as "tha". Every other language
		// falls back to the English page; for example, German "deu" loads ".../en/about?app=1".
		String language = getResources().getConfiguration().locale.getISO3Language();
		if (language.equals("tha")) lang = "th";

		webView.loadUrl(ApiConfig.BASE_URL + lang + "/about?app=1");
	}

	@Override
	public void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(getApplication(), getString(R.string.facebook_adid));

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
		}
		return super.onOptionsItemSelected(item);
	}
}
