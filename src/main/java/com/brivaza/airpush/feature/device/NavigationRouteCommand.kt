/*
 * Builds a setNavigationRoute JavaScript call with the route as [latitude,longitude] pairs, e.g.
 * [[1.0,2.0],[3.0,4.0]].
 */
package com.brivaza.airpush.feature.device

import org.json.JSONArray

internal fun navigationRouteCommand(route: WalkingRoute): String {
    val points = JSONArray()
    route.points.forEach { point -> points.put(JSONArray().put(point.latitude).put(point.longitude)) }
    return "setNavigationRoute($points,!hasNavigationFitted)"
}
