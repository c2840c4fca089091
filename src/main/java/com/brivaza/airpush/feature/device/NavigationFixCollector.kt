/*
 * Handles phone fixes for one navigation generation, dropping them once that generation ends or
 * the page is hidden. Each fix is stored, restarts the staleness timer and updates the shown phone
 * point. Then a route is requested if none exists, or the fix's distance to the route decides
 * whether to reroute.
 */
package com.brivaza.airpush.feature.device

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max

internal class NavigationFixCollector(
    private val generation: Long,
    private val viewModel: FindViewModel
) : FlowCollector<PhoneNavigationFix> {
    override suspend fun emit(value: PhoneNavigationFix) {
        val fix = value
        if (generation != viewModel.navigationGeneration || !viewModel.isPageVisible) {
            return
        }
        viewModel.lastPhoneFix = fix
        viewModel.locationDeadlineJob?.cancel()
        viewModel.locationDeadlineJob = viewModel.viewModelScope.launch {
            NavigationStaleCheck(fix, generation, viewModel).run()
        }
        viewModel.mutableUiState.update {
            it.copy(
                navigation = it.navigation.copy(
                    phonePoint = fix.coordinate,
                    phoneAccuracyMeters = fix.accuracyMeters
                )
            )
        }
        val route = viewModel.mutableUiState.value.navigation.route
        if (route == null) {
            if (viewModel.routeJob?.isActive != true) {
                viewModel.scheduleRoute(generation)
            }
            return
        }
        // While a route request is running the distance check is skipped and the off-route count
        // stays unchanged.
        if (viewModel.routeJob?.isActive == true) return
        val distance = withContext(Dispatchers.Default) {
            RouteDistanceCalculator(viewModel, fix, route).calculate()
        }
        // Navigation may have restarted while the distance was computed off the main thread.
        if (generation != viewModel.navigationGeneration) return
        // Reroute only after two consecutive fixes lie clearly off the current route.
        viewModel.offRouteFixCount = if (
            distance > max(30.0, fix.accuracyMeters * 2.0)
        ) viewModel.offRouteFixCount + 1 else 0
        // With 20 m accuracy the limit is 40 m, with 10 m it stays 30 m; a fix within the limit
        // resets the count.
        if (viewModel.offRouteFixCount < 2) return
        viewModel.offRouteFixCount = 0
        viewModel.scheduleRoute(generation)
    }
}
