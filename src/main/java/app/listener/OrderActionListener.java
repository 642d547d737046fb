package app.listener;

import com.synera.cards.client.models.Order;

/**
 * Clicks on a product row of the shop lists: the row itself (open the product) and its try
 * button (try the product on).
 */
public interface OrderActionListener {

    void onOrderClick(Order order);

    void onTry(Order order);
}
