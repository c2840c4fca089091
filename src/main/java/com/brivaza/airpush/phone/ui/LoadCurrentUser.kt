/*
 * Loads the current AccountStore user for the UI's context, or null.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.phone.account.AccountStore

internal suspend fun AccountDeletionUi.loadCurrentUser(): AccountStore.User? = AccountStore.current(context)
