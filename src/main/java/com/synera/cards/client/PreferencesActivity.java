/*
 * Settings screen that shows the signed-in account name and avatar above a settings fragment.
 * Tapping the avatar opens the profile editor for the first account id. While resumed, it listens
 * for a logout broadcast; when one arrives it returns RESULT_OK with a signed_out flag and closes,
 * so its caller learns the user signed out. The receiver is rebuilt in each onResume and released
 * in onDestroy, and back and home navigation both play the same reverse slide animation.
 */
package com.synera.cards.client;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.facebook.appevents.AppEventsLogger;

import app.util.QrCodeGenerator;
import app.ui.SettingsFragment;
import app.util.ContextUtils;
import app.util.ImageLoader;

public class PreferencesActivity extends BaseAppActivity implements View.OnClickListener {
	PreferencesActivity activity;
	BroadcastReceiver logoutReceiver;
	public String logoutAction;

	@Override
	public void onBackPressed() { 
		super.onBackPressed();
		// Applied after the activity starts closing, so the exit uses the reverse slide instead of
		// the default transition.
		overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, ProfileActivity.class); 
		// Request code 100 sends the profile screen's result back through onActivityResult;
		// accounts[0] requires at least one account id, and an empty array would throw here.
		String[] accounts = QrCodeGenerator.getAccountIds(this);
		intent.putExtra("uid", accounts[0]);
		startActivityForResult(intent, 100);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate so the action string is ready when onResume builds the
		// receiver's filter and when the receiver compares actions.
		logoutAction = getString(R.string.action_logout);
		super.onCreate(savedInstanceState);
		activity = this;
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_preferences);
		String accountName = "";
		TextView accountTxt=(TextView)findViewById(R.id.account_name);
		ImageView mAvatar = (ImageView) findViewById(R.id.iv_avatar);
		mAvatar.setOnClickListener(this);
		accountName = ContextUtils.getUsername(this);
		accountTxt.setText(accountName);
		SettingsFragment fragment = new SettingsFragment();  
		getSupportFragmentManager().beginTransaction().replace(R.id.fm_content, fragment).commit();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ImageLoader loader = ImageLoader.getInstance(this); 
		String app_server_url = "http://www.cardhost.example/";
		// The avatar URL is the server base, then profileimage/, then the username; the
		// placeholder drawable is shown while the 200x200 image loads.
		String pic_url = app_server_url + "profileimage/" + accountName;
		loader.loadWithPlaceholder(pic_url, mAvatar, getResources().getDrawable(R.drawable.unknown_user), 200, 200);
	}

	@Override
	public void onDestroy() {
		if (logoutReceiver != null) {
			unregisterReceiver(logoutReceiver);
			logoutReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) { 
			finish();
			overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		AppEventsLogger.activateApp(this.getApplication(), getString(R.string.facebook_adid));
		supportInvalidateOptionsMenu();

		IntentFilter LogoutFilter = new IntentFilter();
		LogoutFilter.addAction(logoutAction);
		LogoutFilter.addCategory(getString(R.string.account_authority));

		// Drops any receiver left from an earlier resume, so only one is registered at a time;
		// onDestroy unregisters the last one.
		if (logoutReceiver != null) {
			unregisterReceiver(logoutReceiver);
		}

		logoutReceiver = new BroadcastReceiver() { 
			@Override
			public void onReceive(Context context, Intent intent) { 
				// The filter already admits only logoutAction, so this check repeats it. The
				// signed_out extra goes back to whoever started this screen for a result.
				if(intent.getAction().contentEquals(activity.logoutAction)) { 
					Bundle b = new Bundle();
					b.putBoolean("signed_out", true);
					Intent i  = new Intent(); 
					i.putExtras(b);
					activity.setResult(Activity.RESULT_OK, i);
					activity.finish();
				}
			}
		};

		registerReceiver(logoutReceiver, LogoutFilter);

	}
}
