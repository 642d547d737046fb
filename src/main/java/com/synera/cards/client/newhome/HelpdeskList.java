/*
 * Shows one HelpDeskFragment for the current cardId in R.id.container under the tag "mytags".
 * onCreate stores the "initstring" extra in initString before super.onCreate; initViews passes it
 * to a newly created fragment and then clears it, and calls resumePending on the fragment each
 * time, whether it was created now or found by tag. The title comes from the "custom_name" extra
 * when that is non-empty.
 */
package com.synera.cards.client.newhome;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.R;

import app.adapter.CardPagerAdapter;

import app.ui.HelpDeskFragment;

public class HelpdeskList extends CardHomeActivity {

    /**
     * Holds the "initstring" extra from onCreate until the first fragment is created, then null.
     */
    String initString = null;

    @Override
    public void setContentView(int layoutResId) {

        super.setContentView(R.layout.activity_ccouponlist);

    }

    @Override
    protected void initViews() {

        Log.d("mymy","cardhomenew");

        HelpDeskFragment fragment = (HelpDeskFragment)getSupportFragmentManager().findFragmentByTag("mytags");
        if ( fragment == null ) {
            // A restored fragment is reused instead, so initString reaches a fragment only on the
            // run that creates one.
            fragment = HelpDeskFragment.getInstance(cardId, initString);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment, "mytags").commit();
            // the initial string is handed over only once
            initString = null;
            pagerAdapter = new CardPagerAdapter(getSupportFragmentManager());
        }
        // This runs for both a new and a found fragment, so each initViews call lets the fragment
        // resume its pending work.
        fragment.resumePending();

    }

    @Override
    protected Fragment findTabFragment(Class cls, int position) {

        try {
            // A fragment of another class than cls gives null through the caught
            // ClassCastException.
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

        extrasEnabled = false;

        Intent intend = getIntent();
        // Read before super.onCreate so the value is already stored if initViews runs during the
        // base class's creation.
        initString = intend.getStringExtra("initstring");

        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String sss = intend.getStringExtra("custom_name");
        if (sss != null && !sss.isEmpty()) {
            getSupportActionBar().setTitle(intend.getStringExtra("custom_name"));
        }

    }

}
