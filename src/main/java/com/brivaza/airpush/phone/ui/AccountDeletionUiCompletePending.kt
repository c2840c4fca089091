package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.phone.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AccountDeletionUi.completePending(accountId: String) {
    // Completion requires the account being deleted to be the one signed in.
    val signedInUid = withContext(Dispatchers.IO) { completePendingUid() }
    // A null uid, meaning nobody is signed in, also takes this branch.
    if (signedInUid != accountId) {
        notify(R.string.privacy_account_delete_continue_sign_in)
        return
    }
    // Progress covers only the coordinator call, not the uid check.
    present(withProgress { completePendingOutcome(accountId) })
}
