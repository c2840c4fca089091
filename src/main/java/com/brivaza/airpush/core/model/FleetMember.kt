/*
 * Member identity with isLeader and isSelf flags; equality compares all four fields.
 */
package com.brivaza.airpush.core.model

data class FleetMember(
    val memberId: String,
    val displayName: String,
    val isLeader: Boolean,
    val isSelf: Boolean,
)
