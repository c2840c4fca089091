/*
 * Account fields derived from the session; they are null without a session.
 */
package com.brivaza.airpush.feature.mine

data class MineUiState(
    val isLoggedIn: Boolean,
    val accountDisplayName: String?,
    val accountEmail: String?,
    val accountAvatarUrl: String?,
)
