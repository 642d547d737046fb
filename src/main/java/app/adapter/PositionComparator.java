/*
 * Orders CardMenuAdapter menu items by ascending position. Equal positions compare as 0, so the
 * stable Collections.sort keeps those items in insertion order.
 */
package app.adapter;

import java.util.Comparator;

final class PositionComparator implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        CardMenuAdapter.MenuItem2 leftItem = (CardMenuAdapter.MenuItem2) left;
        CardMenuAdapter.MenuItem2 rightItem = (CardMenuAdapter.MenuItem2) right;
        int leftPosition = leftItem.position;
        int rightPosition = rightItem.position;
        if (leftPosition < rightPosition) {
            return -1;
        }
        return leftPosition > rightPosition ? 1 : 0;
    }
}
