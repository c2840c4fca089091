/*
 * Keeps the signed-in account in a SecurePreferenceStore: the user profile as JSON, the access and
 * refresh tokens, and the access expiry as an absolute epoch-millisecond time. Every accessor goes
 * through securePrefs, which builds the store once and caches it. Session logic reads with the
 * throwing getters. applyAirPushRefresh writes a refreshed pair only while the stored account and
 * tokens still match the snapshot the refresh began from, so a sign-out or re-login in between is
 * not overwritten. Profile-changing writes, clears and store resets notify onChanged.
 */
package com.brivaza.airpush.phone.account

import android.content.Context
import com.brivaza.airpush.phone.settings.SecurePreferenceStore
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/** Đăng nhập AirPush: persist JSON user + access/refresh token. */
object AccountStore {
    private const val PREF = "airpush_account"
    private const val K_USER = "user_json"
    private const val K_SESSION = "session_token"
    private const val K_REFRESH = "refresh_token"
    private const val K_ACCESS_EXP = "access_exp_ms"

    /**
     * Set once by securePrefs under its lock; Volatile lets unsynchronized callers see the cached
     * store.
     */
    @Volatile
    private var secureStore: SecurePreferenceStore? = null

    /**
     * Covers every key this object writes, so all account data goes to the sensitive path.
     */
    private val secureKeys = setOf(K_USER, K_SESSION, K_REFRESH, K_ACCESS_EXP)

    data class User(val uid: String, val email: String, val name: String, val avatar: String, val provider: String)

    /**
     * Called after save, updateUser, clear, clearDeletedAirPushAccount and a store reset, but not
     * after updateTokens or the wipe in current.
     */
    @Volatile
    var onChanged: (() -> Unit)? = null

    @Synchronized
    private fun securePrefs(ctx: Context): SecurePreferenceStore {
        // Only the first caller's application context is used; later contexts are ignored.
        secureStore?.let { return it }
        return SecurePreferenceStore(
            context = ctx.applicationContext, legacyPreferenceName = PREF, sensitiveKeys = secureKeys,
            onReset = { onChanged?.invoke() }
        ).also { secureStore = it }
    }

    @Synchronized
    fun current(ctx: Context): User? = runCatching {
        val store = securePrefs(ctx)
        val authToken = store.getStringOrThrow(K_SESSION, "").orEmpty()
        val refreshToken = store.getStringOrThrow(K_REFRESH, "").orEmpty()
        if (!AuthApi.hasCompatibleStoredTokenPair(authToken, refreshToken)) {
            // When AuthApi rejects the stored pair, the whole store is wiped synchronously, user
            // included.
            store.edit().clear().commit()
            return null
        }
        // Tokens without a stored profile still count as signed out.
        val j = store.getStringOrThrow(K_USER, null) ?: return null
        val o = JSONObject(j)
        User(o.optString("uid"), o.optString("email"), o.optString("name"), o.optString("avatar"), o.optString("provider"))
    }.getOrNull()
    /**
     * These getters use the plain getString; the OrThrow variants below are for callers that must
     * tell a read failure apart from an empty token.
     */
    fun sessionToken(ctx: Context): String = securePrefs(ctx).getString(K_SESSION, "") ?: ""
    fun refreshToken(ctx: Context): String = securePrefs(ctx).getString(K_REFRESH, "") ?: ""

    internal fun sessionTokenOrThrow(ctx: Context): String =
        securePrefs(ctx).getStringOrThrow(K_SESSION, "").orEmpty()

    internal fun refreshTokenOrThrow(ctx: Context): String =
        securePrefs(ctx).getStringOrThrow(K_REFRESH, "").orEmpty()

    internal fun accessExpiredOrThrow(ctx: Context): Boolean {
        val exp = securePrefs(ctx).getLongOrThrow(K_ACCESS_EXP, 0L)
        if (exp <= 0L) return true
        // There is a 60-second margin. With exp = 1_000_000, a now of 940_000 is still valid and
        // 940_001 is expired. A stored 0 means unknown and counts as expired.
        return System.currentTimeMillis() > exp - 60_000L
    }
    fun accessExpired(ctx: Context): Boolean {
        val exp = securePrefs(ctx).getLong(K_ACCESS_EXP, 0L)
        if (exp <= 0L) return true
        return System.currentTimeMillis() > exp - 60_000L
    }

    @Synchronized
    internal fun airPushSession(ctx: Context): AirPushSession? {
        val access = sessionTokenOrThrow(ctx)
        // Only access tokens with the ap_at_ prefix count as an AirPush session.
        if (!access.startsWith("ap_at_")) return null
        val accountId = storedAccountId(ctx) ?: return null
        val refresh = refreshTokenOrThrow(ctx)
        if (!AuthApi.hasCompatibleStoredTokenPair(access, refresh)) return null
        return AirPushSession(accountId, access, refresh, accessExpiredOrThrow(ctx))
    }

    @Synchronized
    internal fun applyAirPushRefresh(
        ctx: Context, original: AirPushSession, refreshed: AuthApi.Session?, clearOnAuthFailure: Boolean
    ): Boolean {
        // This is a compare-and-set against the session the refresh started from. Any change, or a
        // pending deletion block, discards the result.
        val stored = airPushSession(ctx) ?: return false
        if (stored.accountId != original.accountId || stored.accessToken != original.accessToken
            || stored.refreshToken != original.refreshToken
            || AccountDeletionCoordinator.isSessionBlocked(ctx, original.accountId)) return false
        // The refreshed user must be the same account. Otherwise the session is cleared only when
        // the caller asks.
        return if (refreshed != null && refreshed.user.uid == original.accountId) {
            save(ctx, refreshed.user, refreshed.accessToken, refreshed.refreshToken, refreshed.expiresInSec)
            true
        } else {
            if (clearOnAuthFailure) clear(ctx)
            false
        }
    }

    @Synchronized
    internal fun clearDeletedAirPushAccount(ctx: Context, accountId: String): Boolean {
        if (!sessionTokenOrThrow(ctx).startsWith("ap_at_") || storedAccountId(ctx) != accountId) return false
        // commit is used so a failed wipe surfaces as an IOException instead of being lost.
        if (!securePrefs(ctx).edit().clear().commit()) throw IOException("Account session could not be cleared")
        onChanged?.invoke()
        return true
    }

    @Synchronized
    internal fun sessionTokenForAccount(ctx: Context, accountId: String): String? =
        if (storedAccountId(ctx) == accountId) {
            sessionTokenOrThrow(ctx).takeIf { it.isNotBlank() }
        } else {
            null
        }

    @Synchronized
    internal fun clearSessionIfMatching(ctx: Context, accountId: String, expectedAccessToken: String) {
        // The session is cleared only if the stored token for that account is still the one the
        // caller saw.
        if (sessionTokenForAccount(ctx, accountId) == expectedAccessToken) clear(ctx)
    }

    private fun storedAccountId(ctx: Context): String? {
        val json = securePrefs(ctx).getStringOrThrow(K_USER, null) ?: return null
        // A blank uid is treated as no account.
        return JSONObject(json).optString("uid").takeIf { it.isNotBlank() }
    }

    @Synchronized
    fun save(
        ctx: Context,
        user: User,
        accessToken: String = "",
        refreshToken: String = "",
        expiresInSec: Long = 0L
    ) {
        // The expiry becomes now + expiresInSec × 1000; 3600 gives now + 3_600_000. A value of
        // zero or less stores 0, which reads as expired. apply writes asynchronously.
        securePrefs(ctx).edit()
            .putString(
                K_USER,
                JSONObject()
                    .put("uid", user.uid).put("email", user.email)
                    .put("name", user.name).put("avatar", user.avatar)
                    .put("provider", user.provider).toString()
            )
            .putString(K_SESSION, accessToken)
            .putString(K_REFRESH, refreshToken)
            .putLong(K_ACCESS_EXP, if (expiresInSec > 0) System.currentTimeMillis() + expiresInSec * 1000L else 0L)
            .apply()
        onChanged?.invoke()
    }

    /** Refresh token → chỉ cập nhật pair token, giữ user. */
    fun updateTokens(ctx: Context, accessToken: String, refreshToken: String, expiresInSec: Long) {
        // The stored profile is kept. This method is not synchronized and does not notify
        // onChanged.
        securePrefs(ctx).edit()
            .putString(K_SESSION, accessToken)
            .putString(K_REFRESH, refreshToken)
            .putLong(K_ACCESS_EXP, if (expiresInSec > 0) System.currentTimeMillis() + expiresInSec * 1000L else 0L)
            .apply()
    }

    @Throws(JSONException::class)
    fun updateUser(ctx: Context, user: User) {
        // Only the profile is replaced; the tokens and expiry stay.
        securePrefs(ctx).edit()
            .putString(
                K_USER,
                JSONObject()
                    .put("uid", user.uid).put("email", user.email)
                    .put("name", user.name).put("avatar", user.avatar)
                    .put("provider", user.provider).toString()
            )
            .apply()
        onChanged?.invoke()
    }

    @Synchronized
    fun clear(ctx: Context) {
        // apply gives no failure signal, unlike clearDeletedAirPushAccount.
        securePrefs(ctx).edit().clear().apply()
        onChanged?.invoke()
    }

    /**
     * This is a snapshot of the stored session, compared field by field in applyAirPushRefresh.
     */
    internal class AirPushSession(
        val accountId: String,
        val accessToken: String,
        val refreshToken: String,
        val isAccessExpired: Boolean
    )
}
