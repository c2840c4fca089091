/*
 * Value holding an invitation token and share URL; expiry may be null.
 */
package com.brivaza.airpush.core.model

data class FleetInvitation(
    val token: String,
    val shareUrl: String,
    val expiresAtMillis: Long?,
)
