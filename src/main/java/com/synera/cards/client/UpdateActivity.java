package com.synera.cards.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from a "news" push notification: shows the news list (NewsActivity, which loads the
 * latest news) and closes itself.
 */
public class UpdateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, NewsActivity.class);
        if (getIntent() != null && getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }
}
