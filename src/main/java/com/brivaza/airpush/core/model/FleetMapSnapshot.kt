/*
 * Groups a fleet's id and name with its map member entries.
 */
package com.brivaza.airpush.core.model

data class FleetMapSnapshot(
    val fleetId: String,
    val displayName: String,
    val members: List<FleetMapMember>,
)
