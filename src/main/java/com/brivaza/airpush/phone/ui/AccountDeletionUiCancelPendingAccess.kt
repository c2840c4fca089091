/*
 * Cancellation access comes straight from currentAccess for the given account.
 */
package com.brivaza.airpush.phone.ui

internal suspend fun AccountDeletionUi.cancelPendingAccess(accountId: String): String? =
    currentAccess(accountId)
