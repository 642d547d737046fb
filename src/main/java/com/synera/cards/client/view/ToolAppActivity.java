package com.synera.cards.client.view;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.synera.cards.client.BaseAppActivity;

/**
 * Base of the secondary screens that show the app bar (the theme's, or a Toolbar the screen sets
 * as its action bar in onCreate) with an Up button. Each screen handles android.R.id.home itself.
 */
public abstract class ToolAppActivity extends BaseAppActivity {

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
