/*
 * Immutable snapshot of walking navigation: activity and planning flags, phone position and
 * accuracy, route, and failure code.
 */
package com.brivaza.airpush.feature.device

data class FindNavigationState(
    val isActive: Boolean,
    val isPlanning: Boolean,
    val phonePoint: WalkingCoordinate?,
    val phoneAccuracyMeters: Double?,
    val route: WalkingRoute?,
    val failureCode: String?,
)
