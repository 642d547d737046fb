package app.task;

import com.synera.cards.client.models.CartUpdateResponse;

/**
 * Receives the cart that a reorder produced, on the main thread.
 */
public interface OrderUpdateCallback {
    void onReorderFinish(CartUpdateResponse data);
}
