/*
 * Shows a single CreditListFragment for the current cardId in R.id.container under the tag
 * "mytags", without tabs. initViews sets the title from the "custom_name" extra and adds the
 * fragment only when no fragment with that tag exists, so a recreated activity keeps the fragment
 * the fragment manager restored instead of adding a second one. findTabFragment returns that
 * tagged fragment whatever position is asked for.
 */
package com.synera.cards.client.newhome;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.R;

import app.adapter.CardPagerAdapter;

import app.ui.CreditListFragment;

public class CreditList extends CardHomeActivity {

    @Override
    public void setContentView(int layoutResId) {
        // The requested layout id is ignored; activity_ccouponlist provides the container the
        // fragment is added to.
        super.setContentView(R.layout.activity_ccouponlist);
    }

    @Override
    protected void initViews() {

        Log.d("mymy","cardhomenew");

        Fragment frag = getSupportFragmentManager().findFragmentByTag("mytags");
        Intent intend = getIntent();

        String ss = intend.getStringExtra("custom_name");
        if (ss != null && !ss.isEmpty()) {
            getSupportActionBar().setTitle(intend.getStringExtra("custom_name"));
        }

        if (frag == null) {

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, CreditListFragment.newInstance(cardId), "mytags")
                    .commit();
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

        // Cleared before super.onCreate so the base class already sees false while it is created.
        extrasEnabled = false;

        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

}
