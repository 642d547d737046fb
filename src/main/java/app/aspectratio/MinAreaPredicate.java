/*
 * Passes a size whose width times height, computed in int, is at least minArea; an equal area
 * passes.
 */
package app.aspectratio;

import androidx.annotation.NonNull;

final class MinAreaPredicate implements AspectRatioFilters.SizePredicate {
    final int minArea;

    MinAreaPredicate(int minArea) {
        this.minArea = minArea;
    }

    @Override
    public final boolean test(@NonNull Size size) {
        return size.getWidth() * size.getHeight() >= this.minArea;
    }
}
