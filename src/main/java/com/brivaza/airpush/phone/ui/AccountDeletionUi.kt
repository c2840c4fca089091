/*
 * Runs account deletion from the privacy page and turns each result into a dialog or status
 * message. open() first looks for a deletion whose submission already started and resumes it.
 * Otherwise it asks the user to confirm, and confirm() prepares the request, verifies Google
 * identity when the account is linked, and submits it; present() then maps the coordinator's
 * outcome to what the user sees. Every user-started step goes through runDeletionAction, which
 * allows one at a time through isRunning, and every UI step first checks canPresent(). The
 * coordinator's callback records which account's local session it cleared, and present() consumes
 * that record once to call onLocalSessionCleared.
 */
package com.brivaza.airpush.phone.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.brivaza.airpush.phone.R
import com.brivaza.airpush.phone.account.AccountDeletionApi
import com.brivaza.airpush.phone.account.AccountDeletionCoordinator
import com.brivaza.airpush.phone.account.AccountStore
import com.brivaza.airpush.phone.account.DeletionGoogleCredential
import com.brivaza.airpush.phone.account.GoogleAuth
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives the account-deletion dialogs and status messages shown from the privacy page.
 */
class AccountDeletionUi(
    private val activity: ComponentActivity,
    private val privacyUiHost: PrivacyUiHost,
    private val showStatus: (String) -> Unit,
    internal val onLocalSessionCleared: () -> Unit,
) {
    /**
     * The application context, not the activity, is what the store and coordinator receive.
     */
    internal val context = activity.applicationContext
    /**
     * Set to true when runDeletionAction launches and reset when its coroutine ends, on the
     * main-thread lifecycleScope, so only one deletion step runs at a time.
     */
    internal var isRunning = false

    /**
     * Holds the account id whose local session the coordinator cleared, until present() takes it
     * with getAndSet(null).
     */
    private val clearedSessionAccount = AtomicReference<String?>()
    internal val coordinator = AccountDeletionCoordinator(context) { deletedAccountId ->
        if (AccountStore.clearDeletedAirPushAccount(context, deletedAccountId)) {
            // Remembered only when clearDeletedAirPushAccount reports true, so a no-op clear never
            // triggers onLocalSessionCleared.
            clearedSessionAccount.set(deletedAccountId)
        }
    }

    /** Reports whether the privacy page is still the visible screen. */
    private var isPrivacyPageActive: () -> Boolean = { false }

    /**
     * Opens the account-deletion workflow for the supplied privacy-page scope.
     *
     * Ignored while another deletion action is still running.
     */
    fun open(isPrivacyPageActive: () -> Boolean) {
        if (isRunning) return
        // Stored before open() because canPresent() consults it at every step; the default returns
        // false, so nothing is shown until a caller supplies a scope.
        this.isPrivacyPageActive = isPrivacyPageActive
        open()
    }

    internal fun open() {
        runDeletionAction {
            val currentAccount = withContext(Dispatchers.IO) { AccountStore.current(context) }
            // A started submission wins over the sign-in state: with no signed-in account (uid
            // null), any started record matches, so a deletion can still be resumed after
            // sign-out.
            val pendingDeletion = pendingDeletion(currentAccount?.uid)
            if (pendingDeletion != null) {
                val pendingOutcome = withProgress { coordinator.resumePending(pendingDeletion) }
                present(pendingOutcome)
                return@runDeletionAction
            }
            if (currentAccount == null) {
                notify(R.string.privacy_account_delete_sign_in)
                return@runDeletionAction
            }

            val storedSession = withContext(Dispatchers.IO) { AccountStore.airPushSession(context) }
            if (storedSession == null) {
                notify(R.string.privacy_account_delete_unsupported)
                return@runDeletionAction
            }
            // If the stored session belongs to another account, or the page is gone, the action
            // ends with no message.
            if (storedSession.accountId != currentAccount.uid || !canPresent()) return@runDeletionAction
            privacyUiHost.showConfirmAction(
                titleRes = R.string.privacy_account_delete_title,
                messageRes = R.string.privacy_account_delete_airpush_message,
                confirmRes = R.string.privacy_account_delete_confirm,
                isMoreFeaturesStyle = true,
                onConfirm = { confirm(currentAccount.uid) },
                shouldKeepActionsVisible = true,
            )
        }
    }

    private fun confirm(accountId: String) {
        runDeletionAction {
            val newOutcome = withProgress { coordinator.prepareDeletion(accountId) }
            if (newOutcome == null) {
                notify(R.string.privacy_account_delete_failed)
                return@runDeletionAction
            }
            // A failure, a missing snapshot or an already started submission goes to present(),
            // which shows the failure or the current status instead of submitting again.
            if (
                newOutcome.failure != null ||
                newOutcome.snapshot == null ||
                newOutcome.snapshot.isSubmissionStarted
            ) {
                present(newOutcome)
                return@runDeletionAction
            }

            val credential = if (newOutcome.snapshot.isGoogleLinked) {
                // Google verification shows UI from the activity, so it needs RESUMED, which is
                // stricter than the STARTED check in canPresent().
                if (!canPresent() || !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    return@runDeletionAction
                }
                when (val identity = GoogleAuth.verifyForAccountDeletion(
                    activity,
                    com.brivaza.airpush.phone.BuildConfig.GOOGLE_WEB_CLIENT_ID,
                )) {
                    is GoogleAuth.DeletionIdentityResult.Verified -> DeletionGoogleCredential(
                        environment = AccountDeletionApi.environment,
                        accountId = accountId,
                        idToken = identity.idToken,
                    )
                    is GoogleAuth.DeletionIdentityResult.Failed -> {
                        // The failure is recorded with the coordinator even when the user
                        // cancelled; only the message is skipped, for the code "cancelled".
                        withProgress { coordinator.recordGoogleVerificationFailure(accountId) }
                        if (identity.code != "cancelled") {
                            notify(R.string.privacy_account_delete_google_verify_failed)
                        }
                        return@runDeletionAction
                    }
                }
            } else {
                null
            }

            // Checked again because the Google flow suspends, and the page may have closed in the
            // meantime.
            if (!canPresent()) return@runDeletionAction
            val submittedOutcome = withProgress {
                submitDeletion(accountId, credential)
            }
            if (submittedOutcome == null) {
                notify(R.string.privacy_account_delete_failed)
            } else {
                present(submittedOutcome)
            }
        }
    }

    internal suspend fun present(outcome: AccountDeletionCoordinator.Outcome) {
        val snapshot = outcome.snapshot
        // Without a started submission only a message is shown: the Google identity-mismatch code
        // gets its own text, and every other case, a null failure included, gets the generic
        // failure text.
        if (snapshot == null || !snapshot.isSubmissionStarted) {
            val messageRes = when (outcome.failure?.code) {
                "AIRPUSH_DELETION_GOOGLE_IDENTITY_MISMATCH" ->
                    R.string.privacy_account_delete_google_verify_failed
                else -> R.string.privacy_account_delete_failed
            }
            notify(messageRes)
            return
        }

        val currentAccountId = withContext(Dispatchers.IO) { AccountStore.current(context)?.uid }
        // Because of short-circuiting, getAndSet runs only when the activity is alive and no
        // account is signed in, so the remembered id is kept for a later present() otherwise.
        if (!activity.isDestroyed && currentAccountId == null &&
            clearedSessionAccount.getAndSet(null) == snapshot.accountId
        ) {
            onLocalSessionCleared()
        }

        if (!canPresent()) return
        // A different signed-in account never sees another account's deletion status.
        if (currentAccountId != null && currentAccountId != snapshot.accountId) return

        if (snapshot.accountResult == AccountDeletionCoordinator.AccountResult.DELETED) {
            val localStatus = activity.getString(
                when (snapshot.cleanupResult) {
                    AccountDeletionCoordinator.CleanupResult.COMPLETED ->
                        R.string.privacy_account_delete_cleanup_complete
                    AccountDeletionCoordinator.CleanupResult.PENDING ->
                        R.string.privacy_account_delete_cleanup_pending
                    AccountDeletionCoordinator.CleanupResult.DEFERRED ->
                        R.string.privacy_account_delete_cleanup_deferred
                    else -> R.string.privacy_account_delete_cleanup_unknown
                },
            )
            // While Google unlinking is pending, the status is combined with the Google message
            // and offers a redirect to the Google connections page.
            if (snapshot.googleResult == AccountDeletionCoordinator.GoogleResult.PENDING) {
                privacyUiHost.showSettingsRedirect(
                    titleRes = R.string.privacy_account_delete_status_title,
                    message = localStatus + "\n\n" +
                        activity.getString(R.string.privacy_account_delete_google_message),
                    onOpenSettings = { openGoogleConnections() },
                    confirmRes = R.string.privacy_account_delete_google_manage,
                )
            } else {
                privacyUiHost.showPrivacyText(
                    R.string.privacy_account_delete_status_title,
                    localStatus,
                )
            }
            return
        }

        // An HTTP 400 counts as the server rejecting the retained receipt. For example, a usable
        // receipt with status 400 needs an access token and can't be reused, while a usable
        // receipt with no 400 needs neither.
        val hasRejectedReceipt = outcome.failure?.httpStatus == 400
        val needsAccessTokenForReceipt =
            !snapshot.hasUsableReceipt || hasRejectedReceipt
        val canUseRetainedReceipt = snapshot.hasUsableReceipt && !hasRejectedReceipt
        // currentAccess returns a token only when the stored session belongs to the snapshot's
        // account, so a signed-out or other-account session ends here with the receipt-unavailable
        // text.
        if (needsAccessTokenForReceipt && withContext(Dispatchers.IO) { currentAccess(snapshot.accountId) } == null) {
            if (canPresent()) {
                privacyUiHost.showPrivacyText(
                    R.string.privacy_account_delete_status_title,
                    activity.getString(R.string.privacy_account_delete_receipt_unavailable),
                )
            }
            return
        }

        if (!canPresent()) return
        // Active means no failure and the account result still being ACTIVE.
        val isActive = outcome.failure == null &&
            snapshot.accountResult == AccountDeletionCoordinator.AccountResult.ACTIVE
        // Branch order matters: a signed-out active request asks for sign-in first; an active one
        // that can complete offers resume or cancel; an inactive one with a reusable receipt
        // offers a status check; anything else offers to clear the request.
        when {
            isActive && currentAccountId == null -> privacyUiHost.showPrivacyText(
                R.string.privacy_account_delete_status_title,
                activity.getString(R.string.privacy_account_delete_continue_sign_in),
            )
            isActive && snapshot.canComplete -> privacyUiHost.showConfirmAction(
                titleRes = R.string.privacy_account_delete_status_title,
                messageRes = R.string.privacy_account_delete_resume_message,
                confirmRes = R.string.privacy_account_delete_resume,
                isMoreFeaturesStyle = true,
                onConfirm = { completePending(snapshot.accountId) },
                onCancel = { cancelPending(snapshot.accountId) },
                shouldKeepActionsVisible = true,
            )
            !isActive && canUseRetainedReceipt -> privacyUiHost.showConfirmAction(
                titleRes = R.string.privacy_account_delete_status_title,
                messageRes = R.string.privacy_account_delete_failed,
                confirmRes = R.string.privacy_account_delete_check_status,
                isMoreFeaturesStyle = true,
                onConfirm = ::open,
                shouldKeepActionsVisible = true,
            )
            else -> privacyUiHost.showConfirmAction(
                titleRes = R.string.privacy_account_delete_status_title,
                messageRes = R.string.privacy_account_delete_restart_message,
                confirmRes = R.string.privacy_account_delete_clear_request,
                isMoreFeaturesStyle = true,
                onConfirm = { cancelPending(snapshot.accountId) },
                shouldKeepActionsVisible = true,
            )
        }
    }

    private fun completePending(accountId: String) {
        runDeletionAction {
            val completedOutcome = withProgress { completePendingOutcome(accountId) }
            present(completedOutcome)
        }
    }

    private fun cancelPending(accountId: String) {
        runDeletionAction {
            // Cancelling needs the matching session's access token, and it is read on the IO
            // dispatcher because it reads the store.
            val receiptAccess = withContext(Dispatchers.IO) {
                currentAccess(accountId)
            }
            if (receiptAccess == null) {
                notify(R.string.privacy_account_delete_continue_sign_in)
                return@runDeletionAction
            }
            val cancelledOutcome = withProgress {
                cancelPendingOutcome(accountId, receiptAccess)
            }
            val snapshot = cancelledOutcome.snapshot
            // A cancel that leaves no started submission and has no failure ends without any
            // message.
            if (snapshot?.isSubmissionStarted == true) {
                present(cancelledOutcome)
            } else if (cancelledOutcome.failure != null) {
                notify(R.string.privacy_account_delete_failed)
            }
        }
    }

    private fun showLegacyConfirmation(accountId: String) {
        if (!canPresent()) return
        // On confirm, the legacy deletion runs through the same one-at-a-time runner, and its
        // result is not presented.
        privacyUiHost.showConfirmAction(
            titleRes = R.string.privacy_account_delete_title,
            messageRes = R.string.privacy_account_delete_message,
            confirmRes = R.string.privacy_account_delete_confirm,
            isMoreFeaturesStyle = true,
            onConfirm = { runDeletionAction { coordinator.deleteLegacyAccount(accountId) } },
            shouldKeepActionsVisible = true,
        )
    }

    internal suspend fun pendingDeletion(accountId: String?): AccountDeletionCoordinator.Snapshot? {
        // Returns the first loaded record whose submission started, limited to the given account
        // unless accountId is null.
        return coordinator.loadRecords().firstOrNull { snapshot ->
            snapshot.isSubmissionStarted && (accountId == null || snapshot.accountId == accountId)
        }
    }

    /**
     * Keeps the progress indicator on while the operation runs; the finally turns it off even when
     * the operation throws or the coroutine is cancelled.
     */
    internal suspend fun <T> withProgress(operation: suspend () -> T): T {
        privacyUiHost.setAccountDeletionProgress(true)
        return try {
            operation()
        } finally {
            privacyUiHost.setAccountDeletionProgress(false)
        }
    }

    internal fun currentAccess(accountId: String): String? {
        // Reads the store directly, so callers run it on the IO dispatcher.
        return AccountStore.airPushSession(context)
            ?.takeIf { it.accountId == accountId }
            ?.accessToken
    }

    internal fun openGoogleConnections() {
        if (!canPresent()) return
        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_CONNECTIONS_URL)),
            )
        } catch (error: ActivityNotFoundException) {
            Log.w(TAG, "event=account_deletion_google_settings_failed error_type=${error::class.java.simpleName}")
            notify(R.string.privacy_account_delete_failed)
        }
    }

    private fun runDeletionAction(operation: suspend () -> Unit) {
        // The flag is checked and set before launch, so a second tap before the coroutine starts
        // is rejected.
        if (isRunning || !canPresent()) return
        isRunning = true
        activity.lifecycleScope.launch {
            try {
                operation()
            } finally {
                // Reset on success, on failure and on cancellation when the lifecycle scope ends.
                isRunning = false
            }
        }
    }

    internal fun notify(messageRes: Int) {
        // Messages are dropped silently when the page can't present.
        if (canPresent()) showStatus(activity.getString(messageRes))
    }

    /**
     * The activity must not be finishing or destroyed, the caller's page must be active and the
     * lifecycle must be at least STARTED.
     */
    private fun canPresent(): Boolean =
        !activity.isFinishing &&
            !activity.isDestroyed &&
            isPrivacyPageActive() &&
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    private companion object {
        const val TAG = "AirPushAccountDeletion"
        const val GOOGLE_CONNECTIONS_URL = "https://myaccount.google.com/connections"
    }
}
