/*
 * Copies each emitted home state's GPS flag into the activity, then asks the activity to flush any
 * pending share, in that order.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.feature.home.HomeUiState
import kotlinx.coroutines.flow.FlowCollector

internal class HomeStateCollector(private val activity: MainActivity) : FlowCollector<HomeUiState> {
    override suspend fun emit(value: HomeUiState) {
        activity.gpsEnabled = value.isGpsEnabled
        activity.flushPendingShareIfReady()
    }
}
