/*
 * Applies each location snapshot to the view model. A new device or target revision first resets
 * shared state: failureEpoch rises, loading, playback and navigation stop, and the trajectory and
 * failure code are cleared. The snapshot's fields are then copied into the UI state, an active
 * route is rebuilt if the target moved, and the trajectory is reread when the history revision
 * changes.
 */
package com.brivaza.airpush.feature.device

import com.brivaza.airpush.core.model.LocationSnapshot
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class LocationSnapshotCollector(
    private val viewModel: FindViewModel
) : FlowCollector<LocationSnapshot> {
    override suspend fun emit(value: LocationSnapshot) {
        val snapshot = value
        val deviceChanged = viewModel.displayedDeviceId != snapshot.deviceId
        if (deviceChanged || viewModel.displayedTargetRevision != snapshot.sync.targetRevision) {
            viewModel.failureEpoch += 1
            viewModel.cancelLoading()
            viewModel.displayedDeviceId = snapshot.deviceId
            viewModel.displayedTargetRevision = snapshot.sync.targetRevision
            // A sentinel unlikely to equal snapshot.sync.historyRevision, so the check at the end
            // rereads the trajectory for the new target.
            viewModel.displayedHistoryRevision = Long.MIN_VALUE
            viewModel.stopPlayback(resetIndex = true)
            viewModel.stopNavigation(shouldResume = false)
            viewModel.mutableUiState.update {
                it.copy(
                    trajectory = emptyList(),
                    failureCode = null
                )
            }
        }

        val previousLocation = viewModel.mutableUiState.value.location
        val nextPoint = snapshot.point
        // The target only counts as moved when both the old and the new position are known.
        val targetChanged = previousLocation != null && nextPoint != null &&
            (previousLocation.latitude != nextPoint.latitude ||
                previousLocation.longitude != nextPoint.longitude)
        viewModel.mutableUiState.update {
            it.copy(
                location = snapshot.point,
                address = snapshot.address,
                isRingEnabled = snapshot.isRingEnabled,
                sync = snapshot.sync
            )
        }
        if (targetChanged && viewModel.mutableUiState.value.navigation.isActive) {
            // The old route is cancelled and cleared before a new one is scheduled for the current
            // navigation generation.
            viewModel.routeJob?.cancel()
            viewModel.mutableUiState.update {
                it.copy(navigation = it.navigation.copy(route = null))
            }
            viewModel.scheduleRoute(viewModel.navigationGeneration)
        }
        if (viewModel.displayedHistoryRevision != snapshot.sync.historyRevision) {
            viewModel.displayedHistoryRevision = snapshot.sync.historyRevision
            // The revision is recorded even while the page is hidden, so this collector does not
            // reread the trajectory for it later.
            if (viewModel.isPageVisible) viewModel.readCachedTrajectory()
        }
    }
}
