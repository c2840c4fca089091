/*
 * Value type pairing a fleet's id and name with its member list.
 */
package com.brivaza.airpush.core.model

data class FleetDetails(
    val fleetId: String,
    val displayName: String,
    val members: List<FleetMember>,
)
