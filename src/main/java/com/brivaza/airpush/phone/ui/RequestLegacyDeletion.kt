/*
 * Requests account deletion through AuthApi, passing the UI's context and the account id.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.phone.account.AuthApi

internal suspend fun AccountDeletionUi.requestLegacyDeletion(accountId: String): String? =
    AuthApi.requestAccountDeletion(context, accountId)
