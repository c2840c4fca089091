/*
 * Closed set of requests from the fleet screen. Each one names the device it acts for, and Create
 * and Join also carry the member name to use.
 */
package com.brivaza.airpush.feature.mine

sealed interface FleetUiAction {
    data class Refresh(val deviceId: String) : FleetUiAction
    data class Create(val deviceId: String, val displayName: String, val memberName: String) : FleetUiAction
    data class Join(val deviceId: String, val invitationToken: String, val memberName: String) : FleetUiAction
    data class LoadMap(val deviceId: String) : FleetUiAction
    data class CreateInvitation(val deviceId: String) : FleetUiAction
    data class Leave(val deviceId: String) : FleetUiAction
}
