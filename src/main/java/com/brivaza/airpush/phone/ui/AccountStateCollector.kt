/*
 * Suspends while collecting account UI state, passing each state to a collector bound to this
 * activity.
 */
package com.brivaza.airpush.phone.ui

internal suspend fun MainActivity.collectAccountState() {
    accountViewModel.uiState.collect(AccountStateFlowCollector(this))
}
