package com.synera.cards.client;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.facebook.appevents.AppEventsLogger;
import com.synera.cards.client.providers.CardProvider;

import app.adapter.CardImagePagerAdapter;

/**
 * Full-screen pager over card images. It shows either the one image named by "image_url" or,
 * without it, every row of the temporary image table.
 */
public class ImageFullActivity extends FragmentActivity {

  CardImagePagerAdapter pagerAdapter;
  String imageUrl = null;
  BroadcastReceiver receiver;

  @Override
  @SuppressLint("NewApi")
  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestWindowFeature must run before setContentView; calling it after the content is set
    // throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_imagefull);

    imageUrl = getIntent().getStringExtra("image_url");
    String cardId;
    Bundle extras = getIntent().getExtras();
    if (extras != null)
      cardId = extras.getString("card_id");
    else cardId = null;

    // The adapter gets exactly one source. With no "image_url" it gets a cursor over "_id" and
    // "img" and a null URL; otherwise it gets the URL and a null cursor.
    if (imageUrl == null) {
      Cursor c = getContentResolver().query(CardProvider.IMAGE_TMP_URI.buildUpon().build(), new String[]{"_id", "img"}, null, null, "");
      pagerAdapter = new CardImagePagerAdapter(getSupportFragmentManager(), this.getApplicationContext(), c, null, cardId);

    } else {
      pagerAdapter = new CardImagePagerAdapter(getSupportFragmentManager(), this.getApplicationContext(), null, imageUrl,cardId);
    }

    ViewPager vPager = (ViewPager) findViewById(R.id.pager);
    vPager.setAdapter(pagerAdapter);

  }

  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  protected final void onResume() {
    super.onResume();
    AppEventsLogger.activateApp(this.getApplication(), this.getString(R.string.facebook_adid));
    this.supportInvalidateOptionsMenu();
    // Registered once and kept until onDestroy.
    if (receiver != null) {
      return;
    }

    IntentFilter filter = new IntentFilter();
    filter.addAction(this.getString(R.string.action_logout));
    filter.addCategory(this.getString(R.string.account_authority));

    receiver = new BroadcastReceiver() {
      @Override
      public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // This matches with contains, so any action string that includes the logout action closes
        // the screen.
        if (action.contains(ImageFullActivity.this.getString(R.string.action_logout))) {
          finish();
        }
      }
    };

    // On Android 13 and later the registration states its exported flag; earlier versions use the
    // two-argument overload.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    else registerReceiver(receiver, filter);
  }

  @Override
  protected final void onDestroy() {
    if (receiver != null) {
      unregisterReceiver(receiver);
    }
    super.onDestroy();
  }


}
