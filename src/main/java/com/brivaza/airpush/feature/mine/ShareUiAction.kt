/*
 * Lists the actions the share screen can dispatch, each carrying only the identifiers or values
 * its handler needs.
 */
package com.brivaza.airpush.feature.mine

sealed interface ShareUiAction {
    data object RefreshShares : ShareUiAction
    data class CreateInvitation(val deviceId: String) : ShareUiAction
    data class AcceptInvitation(val token: String) : ShareUiAction
    data class RevokeShare(val shareId: String) : ShareUiAction
    data object DismissInvitation : ShareUiAction
    data class RelayToDevice(val content: String) : ShareUiAction
    /**
     * Both flags are required together, so each update states the location and trajectory
     * permissions at once.
     */
    data class UpdatePermissions(
        val shareId: String,
        val canViewLocation: Boolean,
        val canViewTrajectory: Boolean,
    ) : ShareUiAction
    data class RequestCloudBinding(val phoneName: String) : ShareUiAction
}
