/*
 * Returns the same AccountStore.current user as loadCurrentUser, read with the UI's context.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.phone.account.AccountStore

internal suspend fun AccountDeletionUi.loadLegacyUser(): AccountStore.User? = AccountStore.current(context)
