/*
 * Immutable width-by-height pair with value equality on both fields, ordering by area, and a
 * transpose that swaps the two sides.
 */
package app.aspectratio;

import androidx.annotation.NonNull;

public final class Size implements Comparable {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int compareTo(@NonNull Object other) {
        Size otherSize = (Size)other;
        // The sign of the area difference orders sizes: 4x3 (12) sorts before 2x8 (16), and equal
        // areas compare as 0 even when the sides differ.
        return this.width * this.height - otherSize.width * otherSize.height;
    }

    public final Size transpose() {
        return new Size(this.height, this.width);
    }

    public final boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (this == o) {
            return true;
        } else {
            boolean equal;
            if (o instanceof Size) {
                Size size = (Size)o;
                if (this.width == size.width && this.height == size.height) {
                    equal = true;
                    return equal;
                }
            }

            equal = false;
            return equal;
        }
    }

    public final int hashCode() {
        // Rotates width by 16 bits before the XOR with height, so 1x2 hashes to 65538 while 2x1
        // hashes to 131073.
        return this.height ^ (this.width << 16 | this.width >>> 16);
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth() {
        return this.width;
    }

    @NonNull
    public final String toString() {
        return this.width + "x" + this.height;
    }
}
