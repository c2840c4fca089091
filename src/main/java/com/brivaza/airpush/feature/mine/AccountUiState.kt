/*
 * Holds the current account session, null when absent, plus a loading flag.
 */
package com.brivaza.airpush.feature.mine

import com.brivaza.airpush.core.model.AccountSession

data class AccountUiState(
    val session: AccountSession?,
    val isLoading: Boolean,
)
