/*
 * Collects connect failures for one route attempt. The first failure is the cause. Each later
 * failure is attached to it as suppressed and also kept as the most recent one.
 */
package net.seldevo

import java.io.IOException

class RouteException(private val firstConnectException: IOException) : RuntimeException(firstConnectException) {
    private var lastConnectException: IOException = firstConnectException

    fun addConnectException(e: IOException) {
        // Suppressed exceptions accumulate on the first failure, so its stack trace lists every
        // later attempt in order.
        firstConnectException.addSuppressed(e)
        lastConnectException = e
    }

    fun getFirstConnectException(): IOException {
        return firstConnectException
    }

    fun getLastConnectException(): IOException {
        return lastConnectException
    }
}
