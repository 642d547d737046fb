/*
 * Orders ShipmentMethod objects by ascending weight, so a lower weight sorts first, e.g. 3 before
 * 5.
 */
package app.util;

import com.synera.cards.client.models.ShipmentMethod;

import java.util.Comparator;

final class ShipmentMethodComparator implements Comparator {

    @Override
    public final int compare(Object left, Object right) {
        return ((ShipmentMethod) left).weight - ((ShipmentMethod) right).weight;
    }
}
