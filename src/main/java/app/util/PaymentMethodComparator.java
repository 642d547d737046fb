/*
 * Orders PaymentMethod objects by ascending weight, so a lower weight sorts first, e.g. 3 before
 * 5.
 */
package app.util;

import com.synera.cards.client.models.PaymentMethod;

import java.util.Comparator;

final class PaymentMethodComparator implements Comparator {

    @Override
    public final int compare(Object left, Object right) {
        return ((PaymentMethod) left).weight - ((PaymentMethod) right).weight;
    }
}
