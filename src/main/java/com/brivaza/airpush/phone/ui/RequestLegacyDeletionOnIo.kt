/*
 * Runs requestLegacyDeletion on the IO dispatcher, suspending the caller until it returns.
 */
package com.brivaza.airpush.phone.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AccountDeletionUi.requestLegacyDeletionOnIo(accountId: String): String? =
    withContext(Dispatchers.IO) {
        requestLegacyDeletion(accountId)
    }
