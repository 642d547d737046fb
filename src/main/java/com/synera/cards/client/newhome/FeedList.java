/*
 * Shows one FeedFragment2 for the current cardId in R.id.container under the tag "mytags", with no
 * tabs. initViews adds the fragment only when none with that tag exists, so after recreation the
 * restored fragment is reused. onCreate clears extrasEnabled before super.onCreate and, after it,
 * enables the up button and sets the title from the "custom_name" extra. findTabFragment returns
 * the tagged fragment when it is an instance of the class asked for, else null.
 */
package com.synera.cards.client.newhome;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.R;

import app.adapter.CardPagerAdapter;

import app.ui.FeedFragment2;

public class FeedList extends CardHomeActivity {

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(R.layout.activity_ccouponlist);
    }

    @Override
    protected void initViews() {

        Log.d("mymy","cardhomenew");

        // The tagged fragment is cast straight to FeedFragment2, so this screen expects that tag
        // to hold only this type.
        FeedFragment2 frag = (FeedFragment2) getSupportFragmentManager().findFragmentByTag("mytags");

        if (frag == null) {

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, FeedFragment2.newInstance(cardId), "mytags")
                    .commit();
            // A new CardPagerAdapter replaces the inherited pagerAdapter only on the run that adds
            // the fragment.
            pagerAdapter = new CardPagerAdapter(getSupportFragmentManager());

        }

    }

    @Override
    protected Fragment findTabFragment(Class cls, int position) {

        try {
            return (Fragment) cls.cast(getSupportFragmentManager().findFragmentByTag("mytags"));
        } catch (ClassCastException e) {

        }

        return null;

    }

    @Override
    public int positionOfTab(int pos) {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so the base class reads false during creation.
        extrasEnabled = false;

        Intent intend = getIntent();
        String inistring = intend.getStringExtra("initstring");

        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String sss = intend.getStringExtra("custom_name");
        // A null or empty "custom_name" leaves the action-bar title unchanged.
        if (sss != null && !sss.isEmpty()) {
            getSupportActionBar().setTitle(intend.getStringExtra("custom_name"));
        }

    }

}
