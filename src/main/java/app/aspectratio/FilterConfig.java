/*
 * Turns two groups of styled-attribute values from a TypedArray into two SizeFilter chains, one
 * read from indices 27 to 35 and one from 49 to 57. Each group is read the same way: size bounds,
 * area bounds, an "x:y" ratio and two boolean flags each add a filter to a list in a fixed order,
 * and the list is wrapped in one ChainFilter. A group with nothing set and no flag true yields a
 * lone NoopFilter instead. Both filters are built once in the constructor and only read
 * afterwards.
 */
package app.aspectratio;

import android.content.res.TypedArray;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public final class FilterConfig {
    private SizeFilter primaryFilter;
    private SizeFilter secondaryFilter;

    public FilterConfig(@NonNull TypedArray a) {
        SizeFilter filter;
        // Filters are appended in this order: max height, max width, min height, min width, min
        // area, max area, ratio, invert, no-op; ChainFilter receives them in that order.
        ArrayList filters = new ArrayList(3);
        if (a.hasValue(34)) {
            filters.add(AspectRatioFilters.maxHeight(a.getInteger(34, 0)));
        }

        if (a.hasValue(31)) {
            filters.add(AspectRatioFilters.maxWidth(a.getInteger(31, 0)));
        }

        if (a.hasValue(33)) {
            filters.add(AspectRatioFilters.minHeight(a.getInteger(33, 0)));
        }

        int area;
        if (a.hasValue(30)) {
            filters.add(AspectRatioFilters.minWidth(a.getInteger(30, 0)));
        }

        if (a.hasValue(32)) {
            area = a.getInteger(32, 0);
            filters.add(AspectRatioFilters.byPredicate(new MinAreaPredicate(area)));
        }

        if (a.hasValue(29)) {
            area = a.getInteger(29, 0);
            filters.add(AspectRatioFilters.byPredicate(new MaxAreaPredicate(area)));
        }

        if (a.hasValue(27)) {
            // AspectRatio.parse throws NumberFormatException unless the string is two integers
            // joined by one colon, and that aborts the whole constructor.
            filters.add(AspectRatioFilters.byRatio(AspectRatio.parse(a.getString(27))));
        }

        // The two flags are read with getBoolean rather than hasValue, so an attribute set to
        // false adds nothing.
        if (a.getBoolean(35, false)) {
            filters.add(new AspectRatioFilters.InvertFilter());
        }

        if (a.getBoolean(28, false)) {
            filters.add(new AspectRatioFilters.NoopFilter());
        }

        if (!filters.isEmpty()) {
            SizeFilter[] array = (SizeFilter[])filters.toArray(new SizeFilter[0]);
            filter = (SizeFilter)(new AspectRatioFilters.ChainFilter(array));
        } else {
            filter = new AspectRatioFilters.NoopFilter();
        }

        this.primaryFilter = filter;
        // The secondary group mirrors the primary one with every index shifted by 22, so max
        // height moves from 34 to 56.
        ArrayList propertiesBoolean = new ArrayList(3);
        if (a.hasValue(56)) {
            propertiesBoolean.add(AspectRatioFilters.maxHeight(a.getInteger(56, 0)));
        }

        if (a.hasValue(53)) {
            propertiesBoolean.add(AspectRatioFilters.maxWidth(a.getInteger(53, 0)));
        }

        if (a.hasValue(55)) {
            propertiesBoolean.add(AspectRatioFilters.minHeight(a.getInteger(55, 0)));
        }

        if (a.hasValue(52)) {
            propertiesBoolean.add(AspectRatioFilters.minWidth(a.getInteger(52, 0)));
        }

        if (a.hasValue(54)) {
            area = a.getInteger(54, 0);
            propertiesBoolean.add(AspectRatioFilters.byPredicate(new MinAreaPredicate(area)));
        }

        if (a.hasValue(51)) {
            area = a.getInteger(51, 0);
            propertiesBoolean.add(AspectRatioFilters.byPredicate(new MaxAreaPredicate(area)));
        }

        if (a.hasValue(49)) {
            propertiesBoolean.add(AspectRatioFilters.byRatio(AspectRatio.parse(a.getString(49))));
        }

        if (a.getBoolean(57, false)) {
            propertiesBoolean.add(new AspectRatioFilters.InvertFilter());
        }

        if (a.getBoolean(50, false)) {
            propertiesBoolean.add(new AspectRatioFilters.NoopFilter());
        }

        if (!propertiesBoolean.isEmpty()) {
            SizeFilter[] array = (SizeFilter[])
                    propertiesBoolean.toArray(new SizeFilter[0]);
            filter = (SizeFilter)(new AspectRatioFilters.ChainFilter(array));
        } else {
            filter = new AspectRatioFilters.NoopFilter();
        }

        this.secondaryFilter = filter;
    }

    @NonNull
    public final SizeFilter getPrimaryFilter() {
        return this.primaryFilter;
    }

    @NonNull
    public final SizeFilter getSecondaryFilter() {
        return this.secondaryFilter;
    }
}
