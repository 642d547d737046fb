/*
 * Passes a size whose width times height, computed in int, is at most maxArea; an equal area
 * passes.
 */
package app.aspectratio;

import androidx.annotation.NonNull;

final class MaxAreaPredicate implements AspectRatioFilters.SizePredicate {
    final int maxArea;

    MaxAreaPredicate(int maxArea) {
        this.maxArea = maxArea;
    }

    @Override
    public final boolean test(@NonNull Size size) {
        return size.getWidth() * size.getHeight() <= this.maxArea;
    }
}
