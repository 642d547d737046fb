package app.adapter;

import java.util.Comparator;

/**
 * Sorts MenuItem2 by ascending position. Comparing instead of subtracting cannot overflow, and
 * ties return 0, so a stable sort keeps insertion order.
 */
final class PositionComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        CardMenuAdapter.MenuItem2 menuItem2 = (CardMenuAdapter.MenuItem2) obj;
        CardMenuAdapter.MenuItem2 menuItem22 = (CardMenuAdapter.MenuItem2) obj2;
        int i = menuItem2.position;
        int i2 = menuItem22.position;
        if (i < i2) {
            return -1;
        }
        return i > i2 ? 1 : 0;
    }
}
