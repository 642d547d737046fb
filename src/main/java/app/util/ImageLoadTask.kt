package app.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.util.Log
import android.widget.ImageView
import java.net.URL

/**
 * Downloads one image in the background and shows it in the view. A failed download leaves the
 * view as it was.
 */
class ImageLoadTask(private val imageView: ImageView) : AsyncTask<String, Void, Bitmap?>() {

    override fun doInBackground(vararg urls: String?): Bitmap? {
        return try {
            URL(urls[0]).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            Log.e("ImageLoadTask", e.toString())
            null
        }
    }

    override fun onPostExecute(result: Bitmap?) {
        if (result != null) {
            imageView.setImageBitmap(result)
        }
    }
}
