package app.util;

import com.synera.cards.client.models.ShipmentMethod;

import java.util.Comparator;

final class ShipmentMethodComparator implements Comparator {

    @Override
    public final int compare(Object obj, Object obj2) {
        // Ascending by weight, e.g. weight 3 sorts before 7.
        return ((ShipmentMethod) obj).weight - ((ShipmentMethod) obj2).weight;
    }
}
