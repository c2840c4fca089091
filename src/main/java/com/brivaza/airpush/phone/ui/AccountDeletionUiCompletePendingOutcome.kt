/*
 * Completes the pending deletion through the coordinator; completePending calls it only after
 * confirming sign-in.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.phone.account.AccountDeletionCoordinator

internal suspend fun AccountDeletionUi.completePendingOutcome(
    accountId: String,
): AccountDeletionCoordinator.Outcome =
    coordinator.complete(accountId)
