/*
 * Observer attached to OrderFragment's all-price LiveData; it reads each value as an Integer.
 */
package app.ui;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

final class OrderAllPriceObserver implements Observer {
    @Override
    public void onChanged(@Nullable Object o) {
        Integer price = (Integer) o;
    }
}
