/*
 * Gives the stored current account's uid, or null when AccountStore.current returns null.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.phone.account.AccountStore

internal fun AccountDeletionUi.completePendingUid(): String? =
    AccountStore.current(context)?.uid
