/*
 * Cancels the account's pending deletion through the coordinator, which requires a non-null access
 * string.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.phone.account.AccountDeletionCoordinator

internal suspend fun AccountDeletionUi.cancelPendingOutcome(
    accountId: String,
    access: String,
): AccountDeletionCoordinator.Outcome = coordinator.cancel(accountId, access)
