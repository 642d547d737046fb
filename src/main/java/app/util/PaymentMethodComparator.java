package app.util;

import com.synera.cards.client.models.PaymentMethod;

import java.util.Comparator;

final class PaymentMethodComparator implements Comparator {

    @Override
    public final int compare(Object obj, Object obj2) {
        // Ascending by weight, e.g. weight 3 sorts before 7.
        return ((PaymentMethod) obj).weight - ((PaymentMethod) obj2).weight;
    }
}
