package app.util;

import android.graphics.Bitmap;

/**
 * Bitmap helpers for the photo card list.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /** A local image file decoded near size pixels per side (see ImageSource.decodeSampled). */
    public static Bitmap decodeSampled(int size, String path) {
        return ImageSource.decodeSampled(size, path);
    }
}
