/*
 * Passes a size whose reduced aspect ratio lies within target plus or minus tolerance; tolerance
 * is always 0, so the float ratio must equal target.
 */
package app.aspectratio;

import androidx.annotation.NonNull;

final class TolerancePredicate implements AspectRatioFilters.SizePredicate {
    final float target;
    final float tolerance;

    TolerancePredicate(float target) {
        this.target = target;
        this.tolerance = 0.0F;
    }

    @Override
    public final boolean test(@NonNull Size size) {
        float ratio = AspectRatio.of(size.getWidth(), size.getHeight()).getRatio();
        return ratio >= this.target - this.tolerance && ratio <= this.target + this.tolerance;
    }
}
