/*
 * Shows a card's images full screen in a swiping pager. PhotoPagerAdapter holds one cursor over
 * the image rows of the "cardid" card whose status does not start with D, sorted by img_order. It
 * builds one ImagePagerFragment per row from that row's img_url. The pager opens on the row
 * matching the "localid" extra, or on the default-flagged row when that extra is 0 or missing.
 * onDestroy closes the cursor and unregisters the logout receiver.
 */
package com.synera.cards.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.facebook.appevents.AppEventsLogger;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.CirclePageIndicator;
import com.synera.cards.client.view.HackyViewPager;

import app.ui.ImagePagerFragment;

/**
 * Full-screen pager over one card's images. It finishes when a logout broadcast arrives after
 * its first resume.
 */
public class PhotoFullActivity extends FragmentActivity {

    public static final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Null when no card id was given, which leaves the pager with zero pages.
         */
        private Cursor cursor;

        public PhotoPagerAdapter(FragmentManager fm, Context context, String cardId) {
            super(fm);
            if (cardId != null) {
                cursor = context.getContentResolver().query(CardProvider.IMAGES_REAL_URI,
                        new String[]{"img_url", "defaultOrder", "local_id"},
                        "card_id LIKE ? and status not like 'D%'", new String[]{cardId}, "img_order asc");
            }
        }

        @Override
        public final Fragment getItem(int position) {
            String imgUrl = null;
            if (cursor != null) {
                cursor.moveToPosition(position);
                imgUrl = cursor.getString(cursor.getColumnIndex("img_url"));
            }
            Fragment fragment = new ImagePagerFragment();
            Bundle b = new Bundle();
            // When there is no cursor, a null URL is passed on unchanged.
            b.putString("resurl", imgUrl);
            fragment.setArguments(b);
            return fragment;
        }

        @Override
        public final int getCount() {
            if (cursor != null) return cursor.getCount();
            return 0;
        }

        /**
         * Walks from the first row and returns the index of the first row whose defaultOrder is 1.
         * If no row is flagged, the count runs past the end: three unflagged rows give 3. An empty
         * or missing cursor gives 0.
         */
        static int findDefaultOrderPosition(PhotoPagerAdapter self) {
            int i = 0;
            if (self.cursor != null && self.cursor.getCount() >= 1) {
                self.cursor.moveToFirst();
                do {
                    if (self.cursor.getInt(self.cursor.getColumnIndex("defaultOrder")) == 1) {
                        break;
                    }
                    i++;
                } while (self.cursor.moveToNext());
            }
            return i;
        }

        /**
         * Same walk, matching local_id instead; for example, rows with local ids 7, 9 and 12 and
         * localId 9 give 1.
         */
        static int findLocalIdPosition(PhotoPagerAdapter self, int localId) {
            int i = 0;
            if (self.cursor != null && self.cursor.getCount() >= 1) {
                self.cursor.moveToFirst();
                do {
                    if (self.cursor.getInt(self.cursor.getColumnIndex("local_id")) == localId) {
                        break;
                    }
                    i++;
                } while (self.cursor.moveToNext());
            }
            return i;
        }
    }

     String logoutAction;
     PhotoPagerAdapter adapter;
     BroadcastReceiver receiver;

     @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so the no-title and fullscreen
        // setup comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photofull);
        int localId = 0;
        String cardId = null;
        Bundle b = getIntent().getExtras();
        if (b != null) {
            cardId = b.getString("cardid");
            // localId stays 0 when the extra is absent, which later selects the default-flagged
            // photo.
            localId = b.getInt("localid", 0);
        }
        HackyViewPager mPager = (HackyViewPager) findViewById(R.id.view_pager);
        mPager.setOffscreenPageLimit(1);
        logoutAction = getString(R.string.action_logout);
        adapter = new PhotoPagerAdapter(getSupportFragmentManager(), this, cardId);
        mPager.setAdapter(adapter);
        CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        // The dot indicator is attached only when there is more than one page, and is hidden
        // otherwise.
        if (adapter.getCount() > 1) {
            mIndicator.setViewPager(mPager);
        } else {
            mIndicator.setVisibility(View.GONE);
        }
        // 0 means no particular photo was asked for, so the pager opens on the default-flagged
        // one.
        if (localId == 0) {
            mPager.setCurrentItem(PhotoPagerAdapter.findDefaultOrderPosition(adapter));
        } else {
            mPager.setCurrentItem(PhotoPagerAdapter.findLocalIdPosition(adapter, localId));
        }
        mPager.setOffscreenPageLimit(1);
    }

    @Override
    protected final void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(getApplication(), getString(R.string.facebook_adid));
        // Registered once and kept until onDestroy.
        if (receiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(logoutAction);
        filter.addCategory(getString(R.string.account_authority));
        receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // Matching uses contains, so any action string that includes the logout action
                // also closes the viewer.
                if (intent.getAction().contains(logoutAction)) {
                    finish();
                }
            }
        };

        // From API 33 on, registerReceiver takes an explicit export flag, and RECEIVER_EXPORTED
        // lets broadcasts sent by other apps reach this receiver too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected final void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // The adapter keeps its cursor open for getItem throughout the activity's life, so the
        // cursor is closed here.
        if (adapter.cursor != null) {
            adapter.cursor.close();
        }
        super.onDestroy();
    }
}
