/*
 * Refreshes the status when a deletion is already pending; otherwise it prepares one with a valid
 * access and rechecks the status if submission has already started.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.phone.account.AccountDeletionCoordinator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AccountDeletionUi.prepared(
    accountId: String,
): AccountDeletionCoordinator.Outcome? {
    // An already pending deletion only needs its status refreshed.
    if (pendingDeletion(accountId) != null) return coordinator.checkStatus(accountId)
    // When preparedAccess finds no access that still matches this account, null is returned and
    // nothing is prepared.
    val access = withContext(Dispatchers.IO) { preparedAccess(accountId) } ?: return null
    val prepared = coordinator.prepare(accountId, access)
    return if (prepared.snapshot?.isSubmissionStarted == true) {
        coordinator.checkStatus(accountId)
    } else {
        prepared
    }
}
