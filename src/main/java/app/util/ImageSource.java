package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An image the user picked (a content or file Uri). It can be decoded upright, scaled to a size
 * fit for upload, and written to a JPEG file in the app's cache for posting.
 * toString() gives the Uri text, which the string constructor takes back after recreation.
 */
public final class ImageSource {

    /** The longer side of the bitmap loaded for posting or preview. */
    private static final int MAX_SIDE = 1024;

    private final Context context;
    private final Uri uri;
    private String fileName;

    public ImageSource(Context context, Uri uri) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.uri = uri;
    }

    public ImageSource(Context context, String uri) {
        this(context, Uri.parse(uri));
    }

    /** The picked image, upright and at most MAX_SIDE on its longer side; null if unreadable. */
    public Bitmap loadBitmap() {
        try {
            Bitmap bitmap = loadOriented(context, uri);
            if (bitmap == null) return null;
            int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (side > MAX_SIDE) {
                float scale = (float) MAX_SIDE / side;
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                        Math.round(bitmap.getHeight() * scale), true);
            }
            return bitmap;
        } catch (IOException e) {
            Log.d("ImageSource", "cannot read " + uri, e);
            return null;
        }
    }

    /** Writes the image as a JPEG in the cache dir and returns its path, or null on failure. */
    public String saveToFile() {
        Bitmap bitmap = loadBitmap();
        if (bitmap == null) return null;
        File file = new File(context.getCacheDir(), "img_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            fileName = file.getAbsolutePath();
            return fileName;
        } catch (IOException e) {
            Log.d("ImageSource", "cannot write " + file, e);
            return null;
        }
    }

    /** The path of the file last written by saveToFile, or null before that. */
    public String getFileName() {
        return fileName;
    }

    @Override
    public String toString() {
        return uri.toString();
    }

    /**
     * Decodes a local file so that neither side is needlessly larger than size (a power-of-two
     * subsample). Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeSampled(int size, String path) {
        if (path == null) return null;
        if (path.startsWith("file://")) path = Uri.parse(path).getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        if (size > 0) {
            while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Decodes the image at uri and turns it upright as its EXIF orientation says. */
    public static Bitmap loadOriented(Context context, Uri uri) throws IOException {
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("cannot open " + uri);
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) return null;
        int degrees = 0;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in != null) {
                ExifInterface exif = new ExifInterface(in);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) degrees = 90;
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) degrees = 180;
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) degrees = 270;
            }
        } catch (IOException e) {
            degrees = 0;
        }
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }
}
