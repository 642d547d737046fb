package app.callbacks;

import com.synera.cards.client.models.PaymentMethod;
import com.synera.cards.client.models.ShipmentMethod;

/**
 * What the checkout lists ask of the screen that hosts them: the cart item changes, the note, the
 * currency and the chosen payment and shipment methods. Implemented by CheckoutFragment (the
 * editable cart) and ReviewCheckoutFragment (the review, which also offers the method dialogs).
 */
public interface CheckoutCallbacks {

    String getNote();

    void setNote(String note);

    /** Sets the quantity of the product to the given number. */
    void addItem(String productId, int quantity);

    void decreaseItem(String productId);

    void setMaxItem(String productId);

    void removeItem(String productId);

    String getCurrency();

    PaymentMethod getPaymentMethod();

    ShipmentMethod getShipmentMethod();

    /** Only the review screen lets the user pick the methods. */
    default void showPaymentDialog() {
    }

    default void showShipmentDialog() {
    }

    default void onNoteSaved() {
    }

    default void onNoteCleared() {
    }
}
