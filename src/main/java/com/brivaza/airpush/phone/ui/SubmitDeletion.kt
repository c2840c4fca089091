/*
 * Submits an account's deletion to the coordinator with its current access and optional Google
 * credential.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.phone.account.AccountDeletionCoordinator
import com.brivaza.airpush.phone.account.DeletionGoogleCredential

internal suspend fun AccountDeletionUi.submitDeletion(
    accountId: String,
    credential: DeletionGoogleCredential?,
): AccountDeletionCoordinator.Outcome? {
    // Without current access, nothing is submitted and null is returned.
    val access = readCurrentAccess(accountId) ?: return null
    return coordinator.submit(accountId, access, credential)
}
