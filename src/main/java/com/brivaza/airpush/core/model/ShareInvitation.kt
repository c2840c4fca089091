/*
 * Holds a share token and its URL; the expiry time may be null.
 */
package com.brivaza.airpush.core.model

data class ShareInvitation(
    val token: String,
    val shareUrl: String,
    val expiresAtMillis: Long?,
)
