/*
 * Asks the coordinator for the deletion outcome of the snapshot's account id.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.phone.account.AccountDeletionCoordinator

internal suspend fun AccountDeletionUi.checkPendingStatus(
    pending: AccountDeletionCoordinator.Snapshot,
): AccountDeletionCoordinator.Outcome = coordinator.checkStatus(pending.accountId)
