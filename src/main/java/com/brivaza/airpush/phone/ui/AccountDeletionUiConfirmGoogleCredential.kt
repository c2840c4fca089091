/*
 * Cancels through the coordinator with a null access, unlike cancelPendingOutcome, which passes
 * one.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.phone.account.AccountDeletionCoordinator

internal suspend fun AccountDeletionUi.confirmGoogleCredential(
    accountId: String,
): AccountDeletionCoordinator.Outcome = coordinator.cancel(accountId, null)
