/*
 * Creates the fragment for each page of a card's pager. getItem asks the activity for the tab id
 * at a position and builds the matching fragment with the card id in its arguments; any unmatched
 * id gets an InformationFragment. The page count is not derived here; the caller sets it through
 * setCount. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed.
 */
package app.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.ui.CommentsFragment;
import app.ui.CreditListFragment;
import app.ui.FeedFragment;
import app.ui.FeedFragment2;
import app.ui.HomeFeedFragment;
import app.ui.OrderFragment;
import app.ui.PointsFragment;

import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.fragments.InformationFragment;

public final class CardPagerAdapter extends FragmentPagerAdapter {
    CardHomeActivity activity;
    int count;
    String cardId;

    /**
     * Leaves activity null and count 0, so this instance shows no pages. getItem needs the
     * activity to look up tab ids, so it cannot build pages here.
     */
    public CardPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = null;
        this.cardId = null;
        this.count = 0;
    }
    /**
     * count keeps its default of 0, so setCount must be called before the pager shows any page.
     */
    public CardPagerAdapter(FragmentManager fragmentManager, CardHomeActivity activity, String cardId) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
        this.cardId = cardId;
    }

    /**
     * Must agree with the positions that activity.tabIdAt can answer, since getItem is asked for
     * positions 0 to count - 1.
     */
    public final void setCount(int count) {
        this.count = count;
    }

    @Override
    public final int getCount() {
        return this.count;
    }

    @Override
    public final Fragment getItem(int position) {
        Fragment fragment;
        Bundle bundle;
        // the information page is used for tab ids without a page of their own
        fragment = new InformationFragment();
        Bundle fallbackArgs = new Bundle();
        fallbackArgs.putString("arg_cardid", this.cardId);
        fallbackArgs.putBoolean("arg_isowner", true);
        fragment.setArguments(fallbackArgs);

        // Tab ids 3 and 8 both give a FeedFragment; 9 rebuilds the same InformationFragment as the
        // default, and 7 or any unlisted id keeps the default. The argument key differs per
        // fragment: arg_cardid for home, order and information, cardid for credits, and card_id
        // for the rest.
        switch (this.activity.tabIdAt(position)) {
            case 0:
                fragment = new HomeFeedFragment();
                bundle = new Bundle();
                bundle.putString("arg_cardid", this.cardId);
                bundle.putBoolean("arg_isowner", true);
                fragment.setArguments(bundle);
                break;
            case 1:
                fragment = new FeedFragment2();
                bundle = new Bundle();
                bundle.putString("card_id", this.cardId);
                fragment.setArguments(bundle);
                break;
            case 2:
                fragment = new CommentsFragment();
                bundle = new Bundle();
                bundle.putString("card_id", this.cardId);
                fragment.setArguments(bundle);

                break;
            case 3:
                fragment = new FeedFragment();
                bundle = new Bundle();
                bundle.putString("card_id", this.cardId);
                fragment.setArguments(bundle);
                break;
            case 4:
                String pointCardId = this.cardId;
                fragment = new PointsFragment();
                bundle = new Bundle();
                bundle.putString("card_id", pointCardId);
                fragment.setArguments(bundle);
                break;
                case 5:
                    String cardId = this.cardId;
                    fragment = new CreditListFragment();
                    bundle = new Bundle();
                    bundle.putString("cardid", cardId);
                    fragment.setArguments(bundle);
                break;
            case 8:
                String cardId2 = this.cardId;
                fragment = new FeedFragment();
                Bundle feedArgs = new Bundle();
                feedArgs.putString("card_id", cardId2);
                fragment.setArguments(feedArgs);

                break;
            case 6:
                fragment =  new OrderFragment();
                String mcardId = this.cardId;
                Bundle orderArgs = new Bundle();
                orderArgs.putString("arg_cardid", mcardId);
                fragment.setArguments(orderArgs);
                break;
            case 9:
                String cardId10 = this.cardId;
                fragment = new InformationFragment();
                bundle = new Bundle();
                bundle.putString("arg_cardid", cardId10);
                bundle.putBoolean("arg_isowner", true);
                fragment.setArguments(bundle);
                break;
        }
        return fragment;
    }
}
