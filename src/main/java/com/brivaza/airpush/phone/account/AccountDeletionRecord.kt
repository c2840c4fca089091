/*
 * Holds the state of one account deletion: its receipt token, proof, deadlines, confirmation and
 * submission flags, and the per-step results from AccountDeletionCoordinator.
 */
package com.brivaza.airpush.phone.account

internal data class AccountDeletionRecord(
    val environment: String,
    val accountId: String,
    val deletionToken: String?,
    val verificationProof: String?,
    val isReceiptRejected: Boolean,
    val isGoogleLinked: Boolean,
    val intentCreatedAtMillis: Long,
    val confirmDeadlineMillis: Long,
    val receiptDeadlineMillis: Long,
    val hasUserConfirmed: Boolean,
    val isSubmissionStarted: Boolean,
    val accountResult: AccountDeletionCoordinator.AccountResult,
    val googleResult: AccountDeletionCoordinator.GoogleResult,
    val cleanupResult: AccountDeletionCoordinator.CleanupResult,
    val retryNotBeforeMillis: Long
) {
    /**
     * Usable only when a non-null, non-empty token exists and has not been rejected.
     */
    val hasUsableReceipt: Boolean
        get() = !deletionToken.isNullOrEmpty() && !isReceiptRejected

    /**
     * Returns a fixed name, so no field values, including the token and proof, appear in string
     * output.
     */
    override fun toString(): String {
        return "AccountDeletionRecord"
    }
}
