/*
 * Runs currentAccess for an account on the IO dispatcher and returns its nullable result.
 */
package com.brivaza.airpush.phone.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AccountDeletionUi.readCurrentAccess(accountId: String): String? = withContext(Dispatchers.IO) {
    currentAccess(accountId)
}
