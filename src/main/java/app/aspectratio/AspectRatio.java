/*
 * Builds width:height ratios reduced to lowest terms and hands out one shared instance for each
 * reduced pair through a static map keyed by the "w:h" text. of, ofSize, parse and inverse all go
 * through of. Ordering, equality and hashing all use the float quotient from getRatio, so they
 * agree with one another.
 */
package app.aspectratio;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.HashMap;

public final class AspectRatio implements Comparable {
    @VisibleForTesting
    static final HashMap<String, AspectRatio> cache = new HashMap(16);
    private final int width;
    private final int height;

    private AspectRatio(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @NonNull
    public static AspectRatio of(int width, int height) {
        int d = width;

        // Euclid's algorithm: d ends up as the greatest common divisor
        for(int e = height; e != 0; ) {
            int t = e;
            e = d % e;
            d = t;
        }

        // A zero height leaves d equal to width, so of(5, 0) becomes 1:0; a d of zero or below
        // leaves both values as given.
        if (d > 0) {
            width /= d;
        }

        if (d > 0) {
            height /= d;
        }

        String key = width + ":" + height;
        HashMap ratios = cache;
        AspectRatio ratio = (AspectRatio)ratios.get(key);
        if (ratio == null) {
            ratio = new AspectRatio(width, height);
            ratios.put(key, ratio);
        }

        return ratio;
    }

    @NonNull
    public static AspectRatio ofSize(@NonNull Size size) {
        return of(size.getWidth(), size.getHeight());
    }

    @NonNull
    public static AspectRatio parse(@NonNull String value) {
        String[] values = value.split(":");
        // Needs exactly one colon; Integer.parseInt also throws NumberFormatException when either
        // part is not an integer.
        if (values.length != 2) {
            throw new NumberFormatException("Illegal AspectRatio string. Must be x:y");
        } else {
            return of(Integer.parseInt(values[0]), Integer.parseInt(values[1]));
        }
    }

    public int compareTo(@NonNull Object other) {
        AspectRatio otherRatio = (AspectRatio)other;
        return Float.compare(this.getRatio(), otherRatio.getRatio());
    }

    @NonNull
    public final AspectRatio inverse() {
        return of(this.height, this.width);
    }

    public final boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (this == o) {
            return true;
        } else {
            return o instanceof AspectRatio && this.getRatio() == ((AspectRatio)o).getRatio();
        }
    }

    public final int hashCode() {
        return Float.floatToIntBits(this.getRatio());
    }

    public final float getRatio() {
        return (float)this.width / (float)this.height;
    }

    @NonNull
    public final String toString() {
        return this.width + ":" + this.height;
    }
}
