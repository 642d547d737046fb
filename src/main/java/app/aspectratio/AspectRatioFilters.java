package app.aspectratio;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Factories for the size filters FilterConfig chains together: bounds on width, height and area,
 * an exact aspect ratio, a reversed order, and a pass-through.
 */
public final class AspectRatioFilters {

    private AspectRatioFilters() {
    }

    /**
     * A yes/no test on one size.
     */
    public interface SizePredicate {
        boolean test(@NonNull Size size);
    }

    /**
     * Keeps the sizes that pass the predicate, in their order.
     */
    @NonNull
    public static SizeFilter byPredicate(@NonNull final SizePredicate predicate) {
        return new SizeFilter() {
            @NonNull
            @Override
            public List<Size> filter(@NonNull List<Size> sizes) {
                List<Size> result = new ArrayList<>();
                for (Size size : sizes) {
                    if (predicate.test(size)) {
                        result.add(size);
                    }
                }
                return result;
            }
        };
    }

    /**
     * Keeps the sizes whose reduced ratio equals the given one.
     */
    @NonNull
    public static SizeFilter byRatio(@NonNull AspectRatio ratio) {
        return byPredicate(new TolerancePredicate(ratio.getRatio()));
    }

    @NonNull
    public static SizeFilter maxWidth(final int width) {
        return byPredicate(new SizePredicate() {
            @Override
            public boolean test(@NonNull Size size) {
                return size.getWidth() <= width;
            }
        });
    }

    @NonNull
    public static SizeFilter minWidth(final int width) {
        return byPredicate(new SizePredicate() {
            @Override
            public boolean test(@NonNull Size size) {
                return size.getWidth() >= width;
            }
        });
    }

    @NonNull
    public static SizeFilter maxHeight(final int height) {
        return byPredicate(new SizePredicate() {
            @Override
            public boolean test(@NonNull Size size) {
                return size.getHeight() <= height;
            }
        });
    }

    @NonNull
    public static SizeFilter minHeight(final int height) {
        return byPredicate(new SizePredicate() {
            @Override
            public boolean test(@NonNull Size size) {
                return size.getHeight() >= height;
            }
        });
    }

    /**
     * Applies the filters one after the other, each to what the previous one kept.
     */
    public static final class ChainFilter implements SizeFilter {
        private final SizeFilter[] filters;

        public ChainFilter(@NonNull SizeFilter... filters) {
            this.filters = filters;
        }

        @NonNull
        @Override
        public List<Size> filter(@NonNull List<Size> sizes) {
            List<Size> result = sizes;
            for (SizeFilter filter : filters) {
                result = filter.filter(result);
            }
            return result;
        }
    }

    /**
     * Returns the sizes in reverse order.
     */
    public static final class InvertFilter implements SizeFilter {
        @NonNull
        @Override
        public List<Size> filter(@NonNull List<Size> sizes) {
            List<Size> result = new ArrayList<>(sizes);
            Collections.reverse(result);
            return result;
        }
    }

    /**
     * Returns the sizes as they are.
     */
    public static final class NoopFilter implements SizeFilter {
        @NonNull
        @Override
        public List<Size> filter(@NonNull List<Size> sizes) {
            return sizes;
        }
    }
}
