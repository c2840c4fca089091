/*
 * Account identity value whose email and avatar URL are optional and may be null.
 */
package com.brivaza.airpush.core.model

data class AccountSession(
    val accountId: String,
    val displayName: String,
    val email: String?,
    val avatarUrl: String?,
)
