package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.phone.account.AuthApi

internal suspend fun AccountDeletionUi.preparedAccess(accountId: String): String? {
    // Without a current access, no refresh is attempted.
    if (currentAccess(accountId) == null) return null
    val access = AuthApi.validAccess(context)
    // The refreshed access is used only while it still belongs to this account.
    return access.takeIf { it.isNotEmpty() && it == currentAccess(accountId) }
}
