/*
 * Records routes that failed, in a synchronized insertion-ordered set. Adding a duplicate changes
 * nothing, and removing an absent route is a no-op.
 */
package net.seldevo

import okhttp3.Route

class RouteDatabase {
    private val failedRoutes: MutableSet<Route> = LinkedHashSet()

    @Synchronized
    fun removeFailedRoute(route: Route) {
        failedRoutes.remove(route)
    }

    @Synchronized
    fun addFailedRoute(failedRoute: Route) {
        failedRoutes.add(failedRoute)
    }

    @Synchronized
    fun containsFailedRoute(route: Route): Boolean {
        return route in failedRoutes
    }
}
