package app.util;

import android.graphics.Bitmap;
import android.view.PixelCopy;

import com.synera.cards.client.WebActivity;

/**
 * Receives the web view capture of ContextUtils.captureWebView on the main thread and, when the
 * copy succeeded, saves it to the gallery: savedMsg is the snackbar text, name the image title.
 */
final class PixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    private final WebActivity activity;
    private final Bitmap bitmap;
    private final String savedMsg;
    private final String name;

    PixelCopyListener(WebActivity activity, Bitmap bitmap, String savedMsg, String name) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.savedMsg = savedMsg;
        this.name = name;
    }

    @Override
    public void onPixelCopyFinished(int copyResult) {
        if (copyResult == PixelCopy.SUCCESS) {
            ContextUtils.saveBitmapToGallery(activity, bitmap, savedMsg, null, name,
                    activity.findViewById(android.R.id.content));
        }
    }
}
