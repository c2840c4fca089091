/*
 * Exercises the account-deletion recovery store and the coordinator against records persisted on
 * the device. setUp installs AndroidKeyStoreStandIn and clears the coordinator's static store
 * field by reflection, so each test reaches earlier state only through what a save persisted. The
 * record helper builds a confirmed, unsubmitted deletion whose two deadlines and account result
 * vary per test. Each test saves such records, then either prunes them or submits one through a
 * new coordinator.
 */
package com.brivaza.airpush.phone.account

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.brivaza.airpush.phone.account.AccountDeletionCoordinator.AccountResult
import com.brivaza.airpush.phone.account.AccountDeletionCoordinator.CleanupResult
import com.brivaza.airpush.phone.account.AccountDeletionCoordinator.GoogleResult
import com.brivaza.airpush.phone.settings.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountDeletionTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val environment = AccountDeletionApi.environment
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // The coordinator keeps one recovery store per process; each test starts as a new process
        // would, reading what was persisted before.
        AccountDeletionCoordinator::class.java.getDeclaredField("store").apply { isAccessible = true }.set(null, null)
    }

    private fun record(
        accountId: String,
        confirmDeadline: Long,
        receiptDeadline: Long,
        accountResult: AccountResult = AccountResult.ACTIVE,
    ) = AccountDeletionRecord(
        environment = environment,
        accountId = accountId,
        deletionToken = "ap_del_token",
        verificationProof = null,
        isReceiptRejected = false,
        isGoogleLinked = false,
        intentCreatedAtMillis = now - 1_000L,
        confirmDeadlineMillis = confirmDeadline,
        receiptDeadlineMillis = receiptDeadline,
        hasUserConfirmed = true,
        isSubmissionStarted = false,
        accountResult = accountResult,
        googleResult = GoogleResult.NOT_REQUIRED,
        cleanupResult = CleanupResult.NOT_REQUESTED,
        retryNotBeforeMillis = 0L,
    )

    @Test
    fun `receipts past their deadline are pruned, an unknown outcome keeps its record without the token`() {
        val store = AccountDeletionRecoveryStore(context)
        // Both deadlines one millisecond in the past, together with an ACTIVE result, make this
        // the record that is dropped.
        store.save(record("expired", now - 1, now - 1))
        store.save(record("unknown", now - 1, now - 1, AccountResult.UNKNOWN))
        store.save(record("live", now + 60_000L, now + 60_000L))

        val kept = store.pruneExpired(environment, now)

        // The kept records stay in save order, with the pruned one removed.
        assertEquals(listOf("unknown", "live"), kept.map { it.accountId })
        // Past its deadline the UNKNOWN record stays to hold its outcome, but its token is
        // cleared, which is why hasUsableReceipt turns false.
        assertNull(kept[0].deletionToken)
        assertFalse(kept[0].hasUsableReceipt)
        // What was pruned is written back, so a new store reads the same records.
        assertEquals(kept, AccountDeletionRecoveryStore(context).load(environment))
    }

    @Test
    fun `a deletion is not submitted once its confirmation window has closed`() = runBlocking {
        // The receipt deadline is still a minute away and only the confirmation deadline has
        // passed, so that window alone causes the refusal.
        AccountDeletionRecoveryStore(context).save(record("late", now - 1, now + 60_000L))

        // With the static store cleared, this coordinator can know the record only through what
        // was saved above.
        val outcome = AccountDeletionCoordinator(context) {}.submit("late", "ap_at_token", null)

        assertEquals("DELETION_CONFIRMATION_REQUIRED", outcome.failure?.code)
        // A refused submission still returns a snapshot, and that snapshot reports the deletion as
        // unable to complete.
        assertFalse(outcome.snapshot!!.canComplete)
    }
}
