/*
 * One member's map entry, where location may be null next to the online flag.
 */
package com.brivaza.airpush.core.model

data class FleetMapMember(
    val memberId: String,
    val displayName: String,
    val isOnline: Boolean,
    val location: LocationPoint?,
)
