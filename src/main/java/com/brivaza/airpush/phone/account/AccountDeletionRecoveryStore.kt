/*
 * Keeps account deletion records for each environment as a JSON array in a SecurePreferenceStore,
 * keyed by the environment string, with an in-memory cache per environment. load fills the cache
 * on first read. save and pruneExpired build a new list from load and pass it to persist, which
 * writes or removes the key and then updates the cache. The public methods are synchronized on the
 * instance, and persist depends on being called while that lock is held.
 */
package com.brivaza.airpush.phone.account

import android.content.Context
import com.brivaza.airpush.phone.settings.SecurePreferenceStore
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

internal class AccountDeletionRecoveryStore(context: Context) {
  private val preferences = SecurePreferenceStore(
    context = context,
    legacyPreferenceName = "airpush_account_deletion",
    sensitiveKeys = setOf("prod", "test")
  ) {}
  /**
   * Each entry holds the last list loaded or committed. A missing entry means the next load reads
   * from storage again.
   */
  private val recordsByEnvironment = mutableMapOf<String, List<AccountDeletionRecord>>()

  /** 환경별 기록을 캐시에서 읽거나, 없으면 저장소의 JSON에서 복원해 캐시한다. */
  @Synchronized
  fun load(environment: String): List<AccountDeletionRecord> {
    // A cached empty list also counts as a hit, so storage is not read again.
    recordsByEnvironment[environment]?.let { return it }
    val raw = preferences.getStringOrThrow(environment, null)
    val records = if (raw == null) {
      emptyList()
    } else {
      val array = JSONArray(raw)
      // If any element fails to parse, load throws before caching, so the next call tries the
      // parse again.
      List(array.length()) { index -> array.getJSONObject(index).toRecord(environment) }
    }
    recordsByEnvironment[environment] = records
    return records
  }

  /** account_id당 최신 기록만 유지한다. */
  @Synchronized
  fun save(record: AccountDeletionRecord) {
    // For example, with [A1, B1] stored, saving A2 gives [B1, A2], so the replaced record moves to
    // the end.
    val updated = load(record.environment).filterNot { it.accountId == record.accountId } + record
    persist(record.environment, updated)
  }

  /** receipt 기한이 지난 기록은 UNKNOWN이면 token과 proof를 지운 채 유지하고, 나머지는 버린다. */
  @Synchronized
  fun pruneExpired(
    environment: String,
    nowMillis: Long
  ): List<AccountDeletionRecord> {
    val current = load(environment)
    val updated = current.mapNotNull { record ->
      if (nowMillis < record.receiptDeadlineMillis) {
        record
      } else if (record.accountResult == AccountDeletionCoordinator.AccountResult.UNKNOWN) {
        record.copy(deletionToken = null, verificationProof = null)
      } else {
        null
      }
    }
    // Lists are compared element by element with equals, so when nothing changed, no write
    // happens.
    if (updated != current) persist(environment, updated)
    return updated
  }

  private fun persist(environment: String, records: List<AccountDeletionRecord>) {
    val editor = preferences.edit()
    if (records.isEmpty()) {
      // Removing the key lets a later load take the null path and return an empty list.
      editor.remove(environment)
    } else {
      editor.putString(environment, JSONArray(records.map { it.toJson() }).toString())
    }
    // On a failed commit the cache entry is dropped, so the next load reads what storage really
    // holds instead of the unwritten list.
    if (editor.commit()) {
      recordsByEnvironment[environment] = records
    } else {
      recordsByEnvironment.remove(environment)
      throw IOException("account_deletion_recovery_commit_failed")
    }
  }
}

private fun AccountDeletionRecord.toJson(): JSONObject = JSONObject()
  .put("environment", environment)
  .put("account_id", accountId)
  .put("deletion_token", deletionToken)
  .put("verification_proof", verificationProof)
  .put("receipt_rejected", isReceiptRejected)
  .put("google_linked", isGoogleLinked)
  .put("intent_created_at", intentCreatedAtMillis)
  .put("confirm_deadline", confirmDeadlineMillis)
  .put("receipt_deadline", receiptDeadlineMillis)
  .put("user_confirmed", hasUserConfirmed)
  .put("submission_started", isSubmissionStarted)
  .put("account_result", accountResult.name)
  .put("google_result", googleResult.name)
  .put("cleanup_result", cleanupResult.name)
  .put("retry_not_before", retryNotBeforeMillis)

/**
 * Any missing required field or unknown enum name throws here.
 */
private fun JSONObject.toRecord(expectedEnvironment: String): AccountDeletionRecord {
  require(getString("environment") == expectedEnvironment) { "account_deletion_environment_mismatch" }
  return AccountDeletionRecord(
    environment = expectedEnvironment,
    accountId = getString("account_id"),
    deletionToken = optString("deletion_token").takeIf { it.isNotEmpty() },
    verificationProof = optString("verification_proof").takeIf { it.isNotEmpty() },
    isReceiptRejected = optBoolean("receipt_rejected"),
    isGoogleLinked = getBoolean("google_linked"),
    intentCreatedAtMillis = getLong("intent_created_at"),
    confirmDeadlineMillis = getLong("confirm_deadline"),
    receiptDeadlineMillis = getLong("receipt_deadline"),
    hasUserConfirmed = getBoolean("user_confirmed"),
    isSubmissionStarted = getBoolean("submission_started"),
    accountResult = AccountDeletionCoordinator.AccountResult.valueOf(getString("account_result")),
    googleResult = AccountDeletionCoordinator.GoogleResult.valueOf(getString("google_result")),
    cleanupResult = AccountDeletionCoordinator.CleanupResult.valueOf(getString("cleanup_result")),
    retryNotBeforeMillis = optLong("retry_not_before")
  )
}
