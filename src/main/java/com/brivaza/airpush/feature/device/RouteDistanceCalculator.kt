/*
 * Asks the view model for the distance from a fix's coordinate to a walking route's points.
 */
package com.brivaza.airpush.feature.device

internal class RouteDistanceCalculator(
    private val viewModel: FindViewModel,
    private val fix: PhoneNavigationFix,
    private val route: WalkingRoute
) {
    suspend fun calculate(): Double = viewModel.distanceToWalkingRoute(
        point = fix.coordinate,
        route = route.points
    )
}
