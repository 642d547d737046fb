/*
 * Supplies two CouponFragment pages for the same card id: position 0 is built with ARG_VALID set
 * to true, and position 1 with it set to false. Each fragment this adapter creates is also stored
 * in a public field, so callers can reach the page last built for each position.
 */
package app.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.ui.CouponFragment;

public final class CheckoutPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    public CouponFragment cardFragment, invalidCardFragment;
    String cardId;
    
    /**
     * Fixed at 2 in the constructor, matching the two cases in getItem.
     */
    int count;

    public CheckoutPagerAdapter(androidx.fragment.app.FragmentManager fm, String cardId) {
        super(fm);
        this.cardId = cardId;
        count = 2;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 or 1 returns null.
        Fragment fragment = null;
        switch(position) {
        case 0: {
            CouponFragment validFragment = new CouponFragment();
            Bundle args = new Bundle();
            args.putString("card_id", cardId);
            args.putBoolean("ARG_VALID", true);
            validFragment.setArguments(args);
            // Stores the new fragment in cardFragment as well as returning it.
            fragment = cardFragment = validFragment;
            break;
        }
        case 1: {
            CouponFragment invalidFragment = new CouponFragment();
            Bundle args = new Bundle();
            args.putString("card_id", cardId);
            args.putBoolean("ARG_VALID", false);
            invalidFragment.setArguments(args);
            fragment = invalidCardFragment = invalidFragment;
            break;
        }

        }

        return fragment;
    }

}
