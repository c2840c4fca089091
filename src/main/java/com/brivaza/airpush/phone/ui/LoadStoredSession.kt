/*
 * Reads the stored AirPush session for the UI's context, or null.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.phone.account.AccountStore

internal suspend fun AccountDeletionUi.loadStoredSession(): AccountStore.AirPushSession? =
    AccountStore.airPushSession(context)
