/*
 * Requests legacy account deletion under a progress indicator, then clears the stored session on
 * the IO dispatcher. A request failure reports failure and stops; a cleanup failure still reports
 * success but skips onLocalSessionCleared.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.phone.R
import com.brivaza.airpush.phone.account.AccountStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AccountDeletionUi.confirmLegacyDeletion(accountId: String) {
    val failure = withProgress { requestLegacyDeletionOnIo(accountId) }
    if (failure != null) {
        notify(R.string.privacy_account_delete_failed)
        return
    }
    // Only reached after the request succeeded, so a failed deletion leaves the session in place.
    val cleanupFailure = withContext(Dispatchers.IO) { clearLocalSession() }
    if (cleanupFailure == null) onLocalSessionCleared()
    notify(R.string.privacy_account_delete_success)
}

/** Clears the stored session; null once it is cleared, else the error. */
private fun AccountDeletionUi.clearLocalSession(): Throwable? =
    runCatching { AccountStore.clear(context) }.exceptionOrNull()
