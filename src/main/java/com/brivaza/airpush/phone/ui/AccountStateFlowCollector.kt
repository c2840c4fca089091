/*
 * Reacts to each account state by updating the home screen's foreground flag. Once a session
 * exists, it also replays any pending authenticated intent and schedules the first privacy
 * summary.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.feature.mine.AccountUiState
import kotlinx.coroutines.flow.FlowCollector

internal class AccountStateFlowCollector(
    private val activity: MainActivity,
) : FlowCollector<AccountUiState> {
    override suspend fun emit(accountState: AccountUiState) {
        // Home counts as foreground only for a signed-in user with no pending self-revocation.
        activity.homeViewModel.onForegroundChanged(
            activity.isActivityForeground && accountState.session != null && !activity.permissionCoordinator.hasPendingSelfRevocation(),
        )
        // This runs on every emission that has a session, not just the first sign-in, so both
        // calls below must tolerate repeats.
        if (accountState.session != null) {
            activity.consumePendingAuthenticatedIntent()
            // Posted so that the summary check runs later on main's queue instead of inside this
            // emission.
            activity.main.post { activity.showFirstPrivacySummaryIfNeeded() }
        }
    }
}
