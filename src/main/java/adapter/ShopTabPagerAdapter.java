package adapter;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.ui.OrderHistoryFragment;
import app.ui.ShopHomeFragment;
import app.ui.ShopSearchResultFragment;
import app.ui.ShopSearchResultFragment2;

/**
 * The four pages of a card's shop (ShopList), in the order of its tab bar: home, products for
 * you, categories and my orders.
 */
public class ShopTabPagerAdapter extends FragmentPagerAdapter {
    private final String cardId;
    private final String cardName;

    public ShopTabPagerAdapter(FragmentManager fm, String cardId, String cardName) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.cardId = cardId;
        this.cardName = cardName;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return ShopHomeFragment.Factory.newInstance(cardName, cardId);
            case 1: {
                ShopSearchResultFragment2 forYou = ShopSearchResultFragment2.Factory.create(cardName, cardId);
                forYou.search("#recommended", null);
                return forYou;
            }
            case 2: {
                ShopSearchResultFragment categories = new ShopSearchResultFragment();
                Bundle args = new Bundle();
                args.putString("ARG_CARDID", cardId);
                categories.setArguments(args);
                return categories;
            }
            default:
                return new OrderHistoryFragment();
        }
    }

    @Override
    public int getCount() {
        return 4;
    }
}
