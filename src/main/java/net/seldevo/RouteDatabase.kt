package net.seldevo

import hb.j0

/**
 * Every access is synchronized on this instance, and failed routes keep their insertion order.
 */
class RouteDatabase {
    private val failedRoutes: MutableSet<j0> = LinkedHashSet()

    @Synchronized
    fun removeFailedRoute(route: j0) {
        failedRoutes.remove(route)
    }

    @Synchronized
    fun addFailedRoute(failedRoute: j0) {
        failedRoutes.add(failedRoute)
    }

    @Synchronized
    fun containsFailedRoute(route: j0): Boolean {
        return route in failedRoutes
    }
}
