package app.logging

import okhttp3.internal.platform.Platform
import okhttp3.logging.HttpLoggingInterceptor

internal class MessageLogger : HttpLoggingInterceptor.Logger {
    override fun log(message: String) {
        // Every message goes out through the platform's logger at its default level.
        Platform.get().log(message)
    }
}
