/*
 * Runs a deletion step, turning any Exception into a logged warning plus a failure notice, and
 * clears isRunning however the step ends.
 */
package com.brivaza.airpush.phone.ui

import android.util.Log
import com.brivaza.airpush.phone.R
import java.util.concurrent.CancellationException

internal suspend fun AccountDeletionUi.runDeletionAction(operation: suspend () -> Unit) {
    try {
        operation()
    } catch (cancel: CancellationException) {
        // Cancellation is rethrown so it is not reported as a deletion failure.
        throw cancel
    } catch (exc: Exception) {
        Log.w(
            "AirPushAccountDeletion",
            "event=account_deletion_ui_failed error_type=${exc.javaClass.simpleName}",
        )
        notify(R.string.privacy_account_delete_failed)
    } finally {
        isRunning = false
    }
}
