/*
 * Closed set of one-off outcomes sent back to the fleet screen: loaded fleet or map data, a new
 * invitation, leaving, showing entry, or a failure given as a string code.
 */
package com.brivaza.airpush.feature.mine

import com.brivaza.airpush.core.model.FleetDetails
import com.brivaza.airpush.core.model.FleetInvitation
import com.brivaza.airpush.core.model.FleetMapSnapshot

sealed interface FleetUiEffect {
    data class FleetLoaded(val fleet: FleetDetails) : FleetUiEffect
    data class MapLoaded(val snapshot: FleetMapSnapshot) : FleetUiEffect
    data class InvitationCreated(val invitation: FleetInvitation) : FleetUiEffect
    data object LeftFleet : FleetUiEffect
    data object ShowEntry : FleetUiEffect
    data class ShowFailure(val code: String) : FleetUiEffect
}
