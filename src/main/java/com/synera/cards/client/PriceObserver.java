/*
 * Observer for the view model's total order price, casting each new value to Float.
 */
package com.synera.cards.client;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

final class PriceObserver implements Observer{
    @Override
    public void onChanged(@Nullable Object object) {
        Float price = (Float) object;
    }
}
