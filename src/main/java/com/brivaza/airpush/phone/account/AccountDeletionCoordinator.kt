/*
 * Runs a server-side account deletion flow. prepare creates a deletion intent and its receipt
 * after re-reading the current account, and the user's confirmation is then recorded on it. submit
 * adds a Google verification proof when the account is linked, then sends the delete, while
 * checkStatus, complete and cancel reconcile the server's answer with local state. Each step's
 * state is an AccountDeletionRecord saved in a recovery store shared across instances, so a
 * started submission can be resumed with a status query. Public operations go through perform,
 * which holds one companion-wide mutex and rejects overlapping calls. Server retry hints become
 * stored not-before times that turn later calls into local rate-limit failures.
 */
package com.brivaza.airpush.phone.account

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * onAccountDeleted is invoked with the account id each time a receipt reports the account deleted,
 * after the DELETED record is saved or its save has failed.
 */
internal class AccountDeletionCoordinator(
    context: Context,
    private val onAccountDeleted: suspend (accountId: String) -> Unit,
) {
    private val appContext: Context = context.applicationContext
    /**
     * Comes from the companion, so every coordinator in the process reads and writes the same
     * store instance.
     */
    private val recoveryStore: AccountDeletionRecoveryStore = recoveryStore(context)
    /**
     * Held only in memory per instance and touched only by prepare, inside perform's lock; it maps
     * an account id to the wall-clock millis before which a new intent must not be requested.
     */
    private val createRetryNotBefore = mutableMapOf<String, Long>()

    enum class GoogleResult { NOT_REQUIRED, PENDING }

    enum class AccountResult { ACTIVE, UNKNOWN, DELETED }

    enum class CleanupResult { NOT_REQUESTED, UNKNOWN, PENDING, DEFERRED, COMPLETED }

    /**
     * Read-only view of a stored record; canComplete is evaluated against the clock when the
     * snapshot is built.
     */
    data class Snapshot(
        val accountId: String,
        val isGoogleLinked: Boolean,
        val hasUserConfirmed: Boolean,
        val isSubmissionStarted: Boolean,
        val accountResult: AccountResult,
        val cleanupResult: CleanupResult,
        val googleResult: GoogleResult,
        val hasVerificationProof: Boolean,
        val hasUsableReceipt: Boolean,
        val confirmDeadlineMillis: Long,
        val receiptDeadlineMillis: Long,
        val retryNotBeforeMillis: Long,
        val canComplete: Boolean,
    )

    /**
     * snapshot is null when no record exists, when the flow is busy, or when perform caught an
     * exception; failure is null on success.
     */
    data class Outcome(
        val snapshot: Snapshot?,
        val failure: AccountDeletionApi.Result.Failure?,
    )

    private val environment: String
        get() = AccountDeletionApi.environment

    /**
     * Unlike perform, this runs without the mutex and rethrows storage errors after logging them
     * instead of turning them into an Outcome.
     */
    suspend fun loadRecords(): List<Snapshot> = withContext(Dispatchers.IO) {
        try {
            val now = System.currentTimeMillis()
            recoveryStore.pruneExpired(environment, now)
                .sortedWith(IntentCreatedAtDescending())
                .map { record -> record.snapshot() }
        } catch (error: CancellationException) {
            // Cancellation passes through unlogged so a cancelled coroutine is not reported as a
            // storage fault.
            throw error
        } catch (error: Exception) {
            logLocalFailure("load_records", error)
            throw error
        }
    }

    suspend fun prepare(
        accountId: String,
        accessToken: String,
    ): Outcome = perform(operation = "prepare") {
        val existing = find(accountId)
        // Once a submission has started, no new intent is created; the stored state is returned so
        // the caller moves on to a status check.
        if (existing?.isSubmissionStarted == true) return@perform existing.outcome()
        // Reload the target immediately before every create.
        val target = when (val current = AccountDeletionApi.currentAccount(accessToken)) {
            is AccountDeletionApi.Result.Failure -> return@perform existing.failed(current)
            is AccountDeletionApi.Result.Success -> current.value
        }
        // The session must still point at the same account and the server must report it as
        // "active"; anything else aborts before any intent is created.
        if (target.accountId != accountId || target.status != "active") {
            return@perform existing.failed(localFailure(TARGET_CHANGED))
        }
        val googleLinked = target.googleLinked
        val now = System.currentTimeMillis()
        // The stored receipt is reused only when it is usable, the Google link has not changed
        // since it was created, and its confirmation deadline lies ahead. Reuse clears a rejection
        // flag set by cancel.
        if (
            existing?.hasUsableReceipt == true &&
            existing.isGoogleLinked == googleLinked &&
            now < existing.confirmDeadlineMillis
        ) {
            // Keep an existing receipt until its confirmation deadline.
            return@perform existing.copy(isReceiptRejected = false).saved()
        }

        // A missing entry reads as 0, which is never in the future, so the first attempt is not
        // throttled.
        val retryNotBefore = createRetryNotBefore[accountId] ?: 0L
        if (retryNotBefore > now) return@perform existing.failed(retryFailure(retryNotBefore, now))
        val requestStart = System.currentTimeMillis()
        val receipt = when (val created = AccountDeletionApi.createIntent(accessToken)) {
            is AccountDeletionApi.Result.Failure -> {
                // The server's Retry-After wins; failing that, a proof-invalid code waits 60
                // seconds and any other failure gets no backoff. Example: proof-invalid with no
                // header sets the not-before to now + 60000, and a prepare within that minute
                // fails locally.
                val retryAfter = created.retryAfterSeconds
                    ?: if (created.code == "AIRPUSH_DELETION_PROOF_INVALID") {
                        CREATE_RETRY_SECONDS
                    } else {
                        0L
                    }
                if (retryAfter > 0) {
                    createRetryNotBefore[accountId] = deadline(
                        now = System.currentTimeMillis(),
                        seconds = retryAfter,
                    )
                }
                return@perform existing.failed(created)
            }
            is AccountDeletionApi.Result.Success -> created.value
        }
        // A successful create clears any earlier backoff for this account.
        createRetryNotBefore.remove(accountId)
        // Measure the confirmation window from the device-local request start.
        val confirmDeadline = deadline(
            now = requestStart,
            seconds = minOf(receipt.expiresInSeconds, CONFIRM_LIFETIME_SECONDS),
        )
        // The receipt itself is kept for 30 days, far longer than the confirmation window.
        val receiptDeadline = requestStart + RECEIPT_LIFETIME_MILLIS

        // A fresh record starts unconfirmed, so submit refuses it until the confirm step in
        // prepareDeletion has saved hasUserConfirmed.
        AccountDeletionRecord(
            environment = environment,
            accountId = accountId,
            deletionToken = receipt.deletionToken,
            verificationProof = null,
            isSubmissionStarted = false,
            isGoogleLinked = googleLinked,
            intentCreatedAtMillis = requestStart,
            confirmDeadlineMillis = confirmDeadline,
            receiptDeadlineMillis = receiptDeadline,
            isReceiptRejected = false,
            hasUserConfirmed = false,
            accountResult = AccountResult.ACTIVE,
            googleResult = if (googleLinked) GoogleResult.PENDING else GoogleResult.NOT_REQUIRED,
            cleanupResult = CleanupResult.NOT_REQUESTED,
            retryNotBeforeMillis = 0L,
        ).saved()
    }

    suspend fun submit(
        accountId: String,
        accessToken: String,
        googleCredential: DeletionGoogleCredential?,
    ): Outcome = perform(operation = "submit") {
        val record = find(accountId) ?: return@perform Outcome(null, localFailure(RECEIPT_MISSING))
        // A started submission must be followed up through checkStatus, never sent a second time.
        if (record.isSubmissionStarted) return@perform record.failed(localFailure(STATUS_REQUIRED))
        val token = record.deletionToken
        if (token == null || !record.hasUsableReceipt) return@perform record.failed(localFailure(RECEIPT_MISSING))
        if (!record.hasUserConfirmed || System.currentTimeMillis() >= record.confirmDeadlineMillis) {
            return@perform record.failed(localFailure(CONFIRMATION_REQUIRED))
        }
        // A stored server backoff still in force returns a local rate-limit failure without
        // touching the network.
        waiting(record)?.let { return@perform it }
        // The account is re-read before sending; a changed Google link also counts as a different
        // target, since the proof requirement depends on it.
        val target = when (val current = AccountDeletionApi.currentAccount(accessToken)) {
            is AccountDeletionApi.Result.Failure -> return@perform record.failed(current)
            is AccountDeletionApi.Result.Success -> current.value
        }
        if (
            target.accountId != accountId ||
            target.status != "active" ||
            target.googleLinked != record.isGoogleLinked
        ) {
            return@perform record.failed(localFailure(TARGET_CHANGED))
        }

        val verificationProof = if (record.isGoogleLinked) {
            // The credential must belong to the same environment and account as the record and
            // carry a non-blank ID token.
            if (googleCredential == null || !googleCredential.matches(record)) {
                return@perform record.failed(localFailure(GOOGLE_CREDENTIAL_REQUIRED))
            }
            // A verification failure is saved with any retry backoff it carries; the record stays
            // unsubmitted.
            when (val verified = AccountDeletionApi.verifyGoogleIdentity(token, googleCredential.idToken, null)) {
                is AccountDeletionApi.Result.Failure -> return@perform onFailure(record, verified)
                is AccountDeletionApi.Result.Success -> verified.value.verificationProof
            }
        } else {
            null
        }
        // Checked again because the account and Google calls may have used up the remaining
        // confirmation window.
        if (System.currentTimeMillis() >= record.confirmDeadlineMillis) {
            return@perform record.failed(localFailure(CONFIRMATION_REQUIRED))
        }

        // The UNKNOWN results mark that the server's outcome cannot be known until it answers.
        val submitting = record.copy(
            verificationProof = verificationProof,
            isSubmissionStarted = true,
            accountResult = AccountResult.UNKNOWN,
            cleanupResult = CleanupResult.UNKNOWN,
        )
        // Persist the submitting state before the network call.
        recoveryStore.save(submitting)
        // A failed send may still have reached the server, so it is reconciled with a status query
        // instead of being reported directly.
        when (val completed = AccountDeletionApi.deleteAccount(accessToken, token)) {
            is AccountDeletionApi.Result.Failure -> reconcileUncertainSubmission(submitting, completed)
            is AccountDeletionApi.Result.Success -> submitting.applyReceipt(completed.value)
        }
    }

    /**
     * Runs once the user has confirmed the deletion dialog: a started submission only gets its
     * status refreshed; otherwise the intent is prepared with this account's access token and the
     * user's confirmation is recorded on it. Null when no access token of this account is at hand.
     */
    suspend fun prepareDeletion(accountId: String): Outcome? {
        // Runs before perform takes the lock, so the check reads the store unguarded.
        if (loadRecords().any { it.accountId == accountId && it.isSubmissionStarted }) {
            return checkStatus(accountId)
        }
        // Kept on IO because accessFor may refresh the token.
        val access = withContext(Dispatchers.IO) { accessFor(accountId) } ?: return null
        val prepared = prepare(accountId, access)
        val snapshot = prepared.snapshot
        if (prepared.failure != null || snapshot == null) return prepared
        // prepare returns an already started record unchanged, which then needs a status check
        // rather than a new confirmation.
        if (snapshot.isSubmissionStarted) return checkStatus(accountId)
        // A separate locked step; another operation can take the lock between prepare and this one
        // and make it fail with FLOW_BUSY.
        return perform(operation = "confirm") {
            val record = find(accountId) ?: return@perform Outcome(null, localFailure(RECEIPT_MISSING))
            record.copy(hasUserConfirmed = true).saved()
        }
    }

    /** A started deletion found on opening the page resumes with a fresh status. */
    suspend fun resumePending(pending: Snapshot): Outcome = checkStatus(pending.accountId)

    /** A failed or cancelled Google verification drops the prepared receipt, as a cancel does. */
    suspend fun recordGoogleVerificationFailure(accountId: String): Outcome = cancel(accountId, null)

    /** Accounts without an AirPush session are deleted through AuthApi; null means accepted. */
    suspend fun deleteLegacyAccount(accountId: String): String? =
        withContext(Dispatchers.IO) { AuthApi.requestAccountDeletion(appContext, accountId) }

    /** The stored session's access token, refreshed if expired, while it belongs to [accountId]. */
    private fun accessFor(accountId: String): String? {
        // The session is read before and after validAccess, and the token is returned only if it
        // is non-empty and still the current session's token for this account.
        if (AccountStore.airPushSession(appContext)?.accountId != accountId) return null
        val access = AuthApi.validAccess(appContext)
        val current = AccountStore.airPushSession(appContext)
        return access.takeIf { it.isNotEmpty() && current?.accountId == accountId && current.accessToken == it }
    }

    suspend fun checkStatus(accountId: String): Outcome = perform(operation = "check_status") {
        val record = find(accountId) ?: return@perform Outcome(null, localFailure(RECEIPT_MISSING))
        record.queryStatus()
    }

    /**
     * Status is queried first, so a deletion already finished on the server ends here without a
     * second request.
     */
    suspend fun complete(accountId: String): Outcome = perform(operation = "complete") {
        val current = find(accountId) ?: return@perform Outcome(null, localFailure(RECEIPT_MISSING))
        val queried = current.queryStatus()
        if (queried.failure != null) return@perform queried
        if (queried.snapshot?.accountResult == AccountResult.DELETED) return@perform queried
        // Read again because queryStatus may have saved changes; a receipt still awaiting
        // confirmation resets accountResult to ACTIVE while isSubmissionStarted stays true.
        val record = find(accountId) ?: return@perform Outcome(null, localFailure(RECEIPT_MISSING))
        val completionToken = record.deletionToken
            ?: return@perform record.failed(localFailure(RECEIPT_MISSING))
        // canComplete needs a started, confirmed, ACTIVE record with a usable receipt, a proof
        // when Google-linked, and time left before the confirmation deadline.
        if (!record.snapshot().canComplete) {
            return@perform record.failed(localFailure(CONFIRMATION_REQUIRED))
        }
        val submitting = record.copy(
            accountResult = AccountResult.UNKNOWN,
            cleanupResult = CleanupResult.UNKNOWN,
        )
        recoveryStore.save(submitting)
        when (val completed = AccountDeletionApi.complete(completionToken)) {
            is AccountDeletionApi.Result.Failure -> reconcileUncertainSubmission(submitting, completed)
            is AccountDeletionApi.Result.Success -> submitting.applyReceipt(completed.value)
        }
    }

    suspend fun cancel(accountId: String, accessToken: String?): Outcome = perform(operation = "cancel") {
        // With no record there is nothing to cancel, so the result carries neither snapshot nor
        // failure.
        val record = find(accountId) ?: return@perform Outcome(null, null)
        if (record.accountResult == AccountResult.DELETED) return@perform record.outcome()
        // For a started submission the server is asked first; a deletion it reports stays final.
        if (record.isSubmissionStarted) {
            val queried = record.queryStatus()
            if (queried.snapshot?.accountResult == AccountResult.DELETED) return@perform queried
            if (queried.failure != null) {
                val queriedSnapshot = queried.snapshot
                // When the status call failed and the receipt is still usable, the record is left
                // as it is and the query result is returned.
                if (queriedSnapshot == null || queriedSnapshot.hasUsableReceipt) return@perform queried
                // Otherwise the cancel proceeds only after a non-blank access token confirms the
                // same account is still active.
                val currentAccess = accessToken?.takeIf { it.isNotBlank() }
                    ?: return@perform queried
                val target = when (val current = AccountDeletionApi.currentAccount(currentAccess)) {
                    is AccountDeletionApi.Result.Failure ->
                        return@perform Outcome(queried.snapshot, current)
                    is AccountDeletionApi.Result.Success -> current.value
                }
                if (target.accountId != accountId || target.status != "active") {
                    return@perform Outcome(
                        queried.snapshot,
                        localFailure(TARGET_CHANGED),
                    )
                }
            }
        }
        // Read again since the status query may have saved a newer record.
        val latest = find(accountId) ?: return@perform Outcome(null, null)
        // The receipt is marked rejected and the proof dropped, so the next prepare asks the
        // server for a new intent.
        latest.copy(
            verificationProof = null,
            isReceiptRejected = true,
            isSubmissionStarted = false,
            accountResult = AccountResult.ACTIVE,
            cleanupResult = CleanupResult.NOT_REQUESTED,
        ).saved()
    }

    private suspend fun reconcileUncertainSubmission(
        submitting: AccountDeletionRecord,
        sendFailure: AccountDeletionApi.Result.Failure,
    ): Outcome {
        // The send failure's backoff is saved first; it becomes the reply when no record is found
        // or that backoff is still in force.
        val sendOutcome = sendFailure.saveReceivedRetryBackoff(submitting)
        val latest = find(submitting.accountId) ?: return sendOutcome
        // A backoff just saved skips the status query; it would only be refused locally.
        if (waiting(latest) != null) return sendOutcome
        val recovered = latest.queryStatus()
        // A confirmed deletion or a failed query takes precedence; otherwise the fresh snapshot is
        // paired with the original send failure.
        return when {
            recovered.snapshot?.accountResult == AccountResult.DELETED -> recovered
            recovered.failure != null -> recovered
            else -> Outcome(recovered.snapshot, sendFailure)
        }
    }

    private suspend fun AccountDeletionRecord.queryStatus(): Outcome {
        val statusToken = deletionToken
        // Without a token or a usable receipt there is nothing to ask the server about.
        if (statusToken == null || !hasUsableReceipt) return failed(localFailure(RECEIPT_MISSING))
        waiting(this)?.let { return it }
        return when (val queried = AccountDeletionApi.status(statusToken)) {
            is AccountDeletionApi.Result.Failure -> queried.saveReceivedRetryBackoff(this)
            is AccountDeletionApi.Result.Success -> applyReceipt(queried.value)
        }
    }

    private suspend fun AccountDeletionRecord.applyReceipt(
        receipt: AccountDeletionApi.Receipt,
    ): Outcome {
        // This exact triple marks a receipt the server still treats as an unconfirmed intent.
        val receiptWasPending = receipt.accountStatus == "active" &&
            receipt.state == "confirmation_required" &&
            receipt.cleanupStatus == "not_requested"
        // A record already DELETED is never put back to active by a stale pending receipt.
        if (receiptWasPending && accountResult != AccountResult.DELETED) {
            // A receipt still awaiting confirmation resets the record to active.
            return copy(
                accountResult = AccountResult.ACTIVE,
                cleanupResult = CleanupResult.NOT_REQUESTED,
                retryNotBeforeMillis = 0L,
            ).saved()
        }
        if (receipt.accountStatus != "deleted") return failed(localFailure(INVALID_RESPONSE))
        // Any cleanup status outside these three is rejected as an invalid response.
        val cleanup = when (receipt.cleanupStatus) {
            "completed" -> CleanupResult.COMPLETED
            "pending" -> CleanupResult.PENDING
            "deferred" -> CleanupResult.DEFERRED
            else -> return failed(localFailure(INVALID_RESPONSE))
        }
        // Completed cleanup must pair with state "deleted", pending or deferred with
        // "deletion_pending". Example: cleanup "pending" with state "deleted" fails as
        // INVALID_RESPONSE.
        val expectedState = if (cleanup == CleanupResult.COMPLETED) {
            "deleted"
        } else {
            "deletion_pending"
        }
        if (receipt.state != expectedState) return failed(localFailure(INVALID_RESPONSE))
        val deletedRecord = copy(
            isSubmissionStarted = true,
            accountResult = AccountResult.DELETED,
            cleanupResult = if (this.cleanupResult == CleanupResult.COMPLETED) {
                CleanupResult.COMPLETED
            } else {
                cleanup
            },
            retryNotBeforeMillis = 0L,
        )
        // Save and callback failures do not stop each other: the callback runs even if the save
        // failed. A callback failure overwrites the save failure, and the deleted snapshot is
        // returned either way.
        var failure: AccountDeletionApi.Result.Failure? = null
        try {
            recoveryStore.save(deletedRecord)
        } catch (error: Exception) {
            logLocalFailure("save_deleted", error)
            failure = localFailure(RECOVERY_UNAVAILABLE)
        }
        try {
            onAccountDeleted(deletedRecord.accountId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            logLocalFailure("clear_deleted_session", error)
            failure = localFailure(SESSION_CLEANUP_FAILED)
        }
        return Outcome(deletedRecord.snapshot(), failure)
    }

    private fun AccountDeletionApi.Result.Failure.saveReceivedRetryBackoff(
        record: AccountDeletionRecord,
    ): Outcome {
        // The server's Retry-After wins; a 429 without one waits 15 seconds, and any other failure
        // is returned without a stored backoff.
        val retryAfter = retryAfterSeconds
            ?: if (httpStatus == 429) STATUS_RETRY_SECONDS else 0L
        if (retryAfter <= 0L) return record.failed(this)
        return record.copy(
            retryNotBeforeMillis = deadline(
                now = System.currentTimeMillis(),
                seconds = retryAfter,
            ),
        ).saveFailure(this)
    }

    private fun onFailure(
        record: AccountDeletionRecord,
        failure: AccountDeletionApi.Result.Failure,
    ): Outcome = failure.saveReceivedRetryBackoff(record)

    private fun waiting(record: AccountDeletionRecord): Outcome? {
        val now = System.currentTimeMillis()
        // A stored value of 0 or any past time means no wait.
        if (now >= record.retryNotBeforeMillis) return null
        return record.failed(retryFailure(record.retryNotBeforeMillis, now))
    }

    /**
     * Expired records are pruned on every lookup; the first record with a matching account id is
     * used.
     */
    private fun find(accountId: String): AccountDeletionRecord? =
        recoveryStore.pruneExpired(environment, System.currentTimeMillis()).firstOrNull {
            it.accountId == accountId
        }

    private fun DeletionGoogleCredential.matches(record: AccountDeletionRecord): Boolean =
        environment == record.environment &&
            accountId == record.accountId &&
            idToken.isNotBlank()

    /**
     * A storage exception propagates to perform, which reports RECOVERY_UNAVAILABLE without a
     * snapshot.
     */
    private fun AccountDeletionRecord.saved(): Outcome {
        recoveryStore.save(this)
        return outcome()
    }

    private fun AccountDeletionRecord.saveFailure(
        failure: AccountDeletionApi.Result.Failure,
    ): Outcome {
        recoveryStore.save(this)
        return failed(failure)
    }

    private fun AccountDeletionRecord.outcome(): Outcome =
        Outcome(snapshot = snapshot(), failure = null)

    /**
     * Accepts a missing record so callers without one still get a failure Outcome with a null
     * snapshot.
     */
    private fun AccountDeletionRecord?.failed(
        failure: AccountDeletionApi.Result.Failure,
    ): Outcome = Outcome(snapshot = this?.snapshot(), failure = failure)

    private fun AccountDeletionRecord.snapshot(): Snapshot {
        val now = System.currentTimeMillis()
        val canComplete = accountResult == AccountResult.ACTIVE &&
            hasUserConfirmed &&
            isSubmissionStarted &&
            hasUsableReceipt &&
            (!isGoogleLinked || !verificationProof.isNullOrBlank()) &&
            now < confirmDeadlineMillis
        return Snapshot(
            accountId = accountId,
            isGoogleLinked = isGoogleLinked,
            hasUserConfirmed = hasUserConfirmed,
            isSubmissionStarted = isSubmissionStarted,
            accountResult = accountResult,
            cleanupResult = cleanupResult,
            googleResult = googleResult,
            hasVerificationProof = !verificationProof.isNullOrBlank(),
            hasUsableReceipt = hasUsableReceipt,
            confirmDeadlineMillis = confirmDeadlineMillis,
            receiptDeadlineMillis = receiptDeadlineMillis,
            retryNotBeforeMillis = retryNotBeforeMillis,
            canComplete = canComplete,
        )
    }

    /**
     * tryLock does not wait; the mutex is not reentrant, so a perform must not call another
     * perform inside its block.
     */
    private suspend fun perform(
        operation: String,
        block: suspend () -> Outcome,
    ): Outcome = withContext(Dispatchers.IO) {
        // Only one deletion operation runs at a time; a concurrent one is rejected.
        if (!flowMutex.tryLock()) return@withContext Outcome(null, localFailure(FLOW_BUSY))
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any other exception is logged and replaced by RECOVERY_UNAVAILABLE with no snapshot.
            logLocalFailure(operation, error)
            Outcome(null, localFailure(RECOVERY_UNAVAILABLE))
        } finally {
            // Released in finally so an exception or cancellation cannot leave the flow locked.
            flowMutex.unlock()
        }
    }

    companion object {
        private const val TAG = "AirPushAccountDeletion"
        private const val CREATE_RETRY_SECONDS = 60L
        private const val STATUS_RETRY_SECONDS = 15L
        private const val RECEIPT_LIFETIME_MILLIS = 30L * 24L * 60L * 60L * 1000L
        private const val CONFIRM_LIFETIME_SECONDS = 900L
        private const val FLOW_BUSY = "DELETION_FLOW_BUSY"
        private const val CONFIRMATION_REQUIRED = "DELETION_CONFIRMATION_REQUIRED"
        private const val INVALID_RESPONSE = "DELETION_INVALID_RESPONSE"
        private const val RATE_LIMITED = "AIRPUSH_RATE_LIMITED"
        private const val RECEIPT_MISSING = "DELETION_RECEIPT_UNAVAILABLE"
        private const val RECOVERY_UNAVAILABLE = "DELETION_RECOVERY_UNAVAILABLE"
        private const val TARGET_CHANGED = "DELETION_ACCOUNT_CHANGED"
        private const val SESSION_CLEANUP_FAILED = "DELETION_SESSION_CLEANUP_FAILED"
        private const val STATUS_REQUIRED = "DELETION_STATUS_REQUIRED"
        private const val GOOGLE_CREDENTIAL_REQUIRED = "DELETION_GOOGLE_CREDENTIAL_REQUIRED"

        private var store: AccountDeletionRecoveryStore? = null
        /**
         * Lives in the companion, so the one-operation limit spans every coordinator in the
         * process.
         */
        private val flowMutex = Mutex()

        @Synchronized
        private fun recoveryStore(context: Context): AccountDeletionRecoveryStore =
            store ?: AccountDeletionRecoveryStore(context.applicationContext).also { store = it }

        private fun deadline(
            now: Long,
            seconds: Long,
        ): Long {
            // Seconds are clamped so the sum cannot overflow, and negative values give now.
            // Example: now 1000 and 60 seconds give 61000.
            val safeSeconds = seconds
                .coerceIn(0L, (Long.MAX_VALUE - now) / 1_000L)
            return now + (safeSeconds * 1_000L)
        }

        private fun retryFailure(
            retryNotBefore: Long,
            now: Long,
        ): AccountDeletionApi.Result.Failure {
            val remainingMillis = retryNotBefore - now
            // Rounds the remainder up to whole seconds, at least 1. Example: 1500 ms gives (1499 /
            // 1000) + 1 = 2; exactly 1000 ms gives 1.
            val retryAfterSeconds = ((remainingMillis - 1L) / 1_000L + 1L)
                .coerceAtLeast(1L)
            return AccountDeletionApi.Result.Failure(
                code = RATE_LIMITED,
                httpStatus = 429,
                retryAfterSeconds = retryAfterSeconds,
            )
        }

        /**
         * A local failure carries no HTTP status and no retry hint.
         */
        private fun localFailure(code: String): AccountDeletionApi.Result.Failure =
            AccountDeletionApi.Result.Failure(code = code, httpStatus = null, retryAfterSeconds = null)

        fun isSessionBlocked(
            context: Context,
            accountId: String,
        ): Boolean {
            // Only a started submission in "prod" or "test" blocks the session; blank ids and
            // other environments never do.
            if (accountId.isBlank()) return false
            // A local storage fault blocks the session.
            return try {
                val currentEnvironment = AccountDeletionApi.environment
                if (currentEnvironment != "prod" && currentEnvironment != "test") {
                    return false
                }
                // Reads through load, not pruneExpired, and does not take the flow mutex.
                recoveryStore(context).load(currentEnvironment).any {
                    it.accountId == accountId && it.isSubmissionStarted
                }
            } catch (error: Exception) {
                logLocalFailure("check_session_guard", error)
                true
            }
        }

        /**
         * Writes only the operation name and the exception's simple class name at warning level.
         */
        private fun logLocalFailure(
            operation: String,
            error: Exception,
        ) {
            // Log only the exception type, not its message.
            Log.w(
                TAG,
                "event=account_deletion_local_failed operation=$operation " +
                    "error_type=${error.javaClass.simpleName}",
            )
        }
    }
}
