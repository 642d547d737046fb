package app.images

import android.content.Context
import app.config.ApiConfig

/**
 * Image addresses of booking replies: an absolute URL is used as it is, a path is taken relative
 * to the server base (ApiConfig.BASE_URL).
 */
object ImageUrls {

    fun fullImagePath(context: Context, path: String?): String {
        val image = path ?: ""
        if (image.startsWith("http://") || image.startsWith("https://")) {
            return image
        }
        return ApiConfig.BASE_URL.trimEnd('/') + "/" + image.trimStart('/')
    }

    fun fullPath(context: Context, path: String?): String = fullImagePath(context, path)

    fun fullUrl(context: Context, path: String?): String = fullImagePath(context, path)
}
