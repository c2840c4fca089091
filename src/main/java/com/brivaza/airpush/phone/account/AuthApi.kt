/*
 * Talks to the account backend over HTTPS to sign in with a Google ID token or an emailed code,
 * refresh and revoke bearer tokens, and read or change the signed-in user. Each HTTP call made in
 * this object goes through request, which pins scheme, host and port, caps request and response
 * sizes, and returns a raw status and bytes that parseObject turns into JSON. dataOf then unwraps
 * the success/data envelope, but only when canonical is on. Stored credentials live in
 * AccountStore, and most authenticated calls first get a usable access token from validAccess,
 * which refreshes an expired one. Results are null on success or error-code strings such as
 * NETWORK, INVALID_RESPONSE or HTTP_<status>.
 */
package com.brivaza.airpush.phone.account

import android.content.Context
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** AirPush account API client for the bearer-token-only authentication contract. */
object AuthApi {
    const val BASE = "https://account.vendor.example"
    private const val CANONICAL_HOST = "account.vendor.example"
    const val ENABLED = true
    /** The V2 identity contract is switched off; the V1 endpoints are used. */
    private val canonical: Boolean get() = false
    private const val V1_EMAIL_SEND = "/api/v1/auth/email/send-code"
    private const val V1_EMAIL_VERIFY = "/api/v1/auth/email/verify"
    private const val V1_LOGIN_GOOGLE = "/api/v1/auth/google"
    private const val V1_REFRESH = "/api/v1/auth/refresh"
    private const val V1_LOGOUT = "/api/v1/auth/logout"
    private const val V1_ME = "/api/v1/user/me"
    private const val V1_DEVICE_CLAIM = "/api/v1/user/devices/bind"
    private const val V2_EMAIL_SEND = "/api/v2/identity/email-codes"
    private const val V2_EMAIL_VERIFY = "/api/v2/identity/sessions/email"
    private const val V2_LOGIN_GOOGLE = "/api/v2/identity/sessions/google"
    private const val V2_REFRESH = "/api/v2/identity/sessions/refresh"
    private const val V2_LOGOUT = "/api/v2/identity/sessions/current"
    private const val V2_ME = "/api/v2/identity/me"
    private const val V2_CONFIG = "/api/v2/identity/config"
    private const val V2_SESSIONS = "/api/v2/identity/sessions"
    private const val TAG = "AirPushAuth"
    /**
     * Tokens with this prefix are refreshed and logged out through AirPushAccountApi instead of
     * this object's own endpoints; see validAccess and logout.
     */
    private const val AIRPUSH_ACCESS_PREFIX = "ap_at_"
    private const val AIRPUSH_REFRESH_PREFIX = "ap_rt_"
    /**
     * Both timeouts are in milliseconds, so a request that stalls fails within about 12 s to
     * connect plus 15 s per blocking read.
     */
    private const val CONNECT_TIMEOUT_MS = 12_000
    private const val READ_TIMEOUT_MS = 15_000
    /**
     * Serialized JSON bodies above 16 KiB (16384 bytes) are refused before any connection is
     * opened; responses are cut off at 128 KiB.
     */
    private const val MAX_REQUEST_BYTES = 16 * 1024
    private const val MAX_RESPONSE_BYTES = 128 * 1024
    /**
     * Upper bound for each stored token string, checked by both the prefixed and the plain
     * validation paths.
     */
    private const val MAX_STORED_TOKEN_LENGTH = 4096

    /**
     * Each canonical value is a fixed prefix followed by unpadded base64url of a set number of
     * random bytes: 32 for tokens, 16 for session ids.
     */
    internal fun isCanonicalAccessToken(value: String) = value.validOpaqueToken("aka_")
    internal fun isCanonicalSessionId(value: String) = value.validOpaqueIdentifier("aks_", 16)
    internal fun isCanonicalRefreshToken(value: String) = value.validOpaqueToken("akr_")

    /**
     * Checks a stored access/refresh pair before it is reused. The shape the access token has
     * decides which rule applies to both tokens, so the two tokens must belong to the same family.
     */
    internal fun hasCompatibleStoredTokenPair(accessToken: String, refreshToken: String): Boolean {
        if (accessToken.startsWith(AIRPUSH_ACCESS_PREFIX)) {
            return accessToken.validPrefixedToken(AIRPUSH_ACCESS_PREFIX) &&
                refreshToken.validPrefixedToken(AIRPUSH_REFRESH_PREFIX)
        }
        // canonical is false, so this branch is skipped and the loose rule below decides for every
        // non-ap_at_ pair.
        if (canonical) return isCanonicalAccessToken(accessToken) && isCanonicalRefreshToken(refreshToken)
        // Loose rule for plain tokens: each must be non-blank, at most 4096 characters and free of
        // control characters; no prefix or alphabet is required.
        return accessToken.isNotBlank() && refreshToken.isNotBlank() &&
            accessToken.length <= MAX_STORED_TOKEN_LENGTH && refreshToken.length <= MAX_STORED_TOKEN_LENGTH &&
            accessToken.none(Char::isISOControl) && refreshToken.none(Char::isISOControl)
    }

    /**
     * With prefix "ap_at_" (6 characters) the total length must be 7..4096, so at least one
     * character follows the prefix; that remainder may hold only letters, digits, '-', '_' and
     * '.'.
     */
    private fun String.validPrefixedToken(prefix: String): Boolean =
        startsWith(prefix) && length in (prefix.length + 1)..MAX_STORED_TOKEN_LENGTH &&
            removePrefix(prefix).all { it.isLetterOrDigit() || it == '-' || it == '_' || it == '.' }

    private fun String.validOpaqueToken(prefix: String): Boolean = validOpaqueIdentifier(prefix, 32)

    /**
     * Accepts only an exact length, the base64url alphabet, and a decode that yields exactly the
     * expected number of bytes.
     */
    private fun String.validOpaqueIdentifier(prefix: String, bytes: Int): Boolean {
        // Length of unpadded base64 for the byte count, rounded up: 32 bytes gives (256+5)/6 = 43
        // characters, 16 bytes gives (128+5)/6 = 22. So an "aka_" token is 47 characters long.
        val encodedLength = (bytes * 8 + 5) / 6
        if (!startsWith(prefix) || length != prefix.length + encodedLength) return false
        val encoded = removePrefix(prefix)
        if (!encoded.all { it.isLetterOrDigit() || it == '-' || it == '_' }) return false
        // Base64.decode throws IllegalArgumentException on bad input; runCatching turns that into
        // false. The size check rejects strings whose trailing bits do not map onto whole bytes.
        return runCatching {
            Base64.decode(encoded, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP).size == bytes
        }.getOrDefault(false)
    }

    /**
     * Result of a successful sign-in. expiresInSec is the server's expires_in, always above zero
     * here, and isNew defaults to false when the server omits it.
     */
    data class Session(
        val user: AccountStore.User,
        val accessToken: String,
        val refreshToken: String,
        val expiresInSec: Long,
        val isNew: Boolean,
    )
    data class PublicConfig(
        val contractVersion: String,
        val googleEnabled: Boolean,
        val emailEnabled: Boolean,
        val googleWebClientId: String,
    )

    data class DeviceSession(
        val sessionId: String,
        val client: String,
        val deviceName: String,
        val appVersion: String,
        val createdAt: Long,
        val lastSeenAt: Long,
        val expiresAt: Long,
        val current: Boolean,
    )

    /**
     * Builds a user from a JSON object tagged with the given provider. Missing string fields come
     * back from optString as "", which is accepted for everything except uid.
     */
    private fun userOf(value: JSONObject, provider: String): AccountStore.User? {
        val userId = value.optString("uid")
        val email = value.optString("email")
        val nickname = value.optString("nickname")
        val avatar = value.optString("avatar_url")
        /**
         * uid must be 1..64 characters with no control characters; email, nickname and avatar only
         * have length caps of 254, 128 and 2048.
         */
        if (userId.isBlank() || userId.length > 64 || userId.any(Char::isISOControl)) return null
        if (email.length > 254 || nickname.length > 128 || avatar.length > 2048) return null
        return AccountStore.User(userId, email, nickname, avatar, provider)
    }

    /**
     * With canonical off the whole body is the payload. With it on, the body must carry success ==
     * true (a real JSON boolean) and a data object, otherwise null.
     */
    private fun dataOf(root: JSONObject): JSONObject? {
        if (!canonical) return root
        if (root.opt("success") != true) return null
        return root.optJSONObject("data")
    }

    /**
     * Any missing user, blank token or non-positive expiry makes the whole session null, so
     * callers never get a partly filled Session.
     */
    private fun sessionOf(root: JSONObject, provider: String): Session? {
        val data = dataOf(root) ?: return null
        val user = userOf(data.optJSONObject("user") ?: return null, provider) ?: return null
        val access = data.optString("access_token")
        val refresh = data.optString("refresh_token")
        // A missing expires_in defaults to 0 and is rejected by the next check.
        val expires = data.optLong("expires_in", 0L)
        if (access.isBlank() || refresh.isBlank() || expires <= 0L) return null
        if (canonical && (!isCanonicalAccessToken(access) || !isCanonicalRefreshToken(refresh))) return null
        return Session(user, access, refresh, expires, data.optBoolean("is_new", false))
    }

    /**
     * Returns null for a blank ID token, a network failure, a non-2xx status or an unusable body;
     * these cases are not told apart.
     */
    fun loginWithGoogle(idToken: String, deviceName: String, appVersion: String): Session? {
        if (idToken.isBlank()) return null
        val r = request(
            "POST", if (canonical) V2_LOGIN_GOOGLE else V1_LOGIN_GOOGLE,
            JSONObject().put("id_token", idToken).put("client", "android")
                .put("device_name", deviceName).put("app_version", appVersion),
            null,
        ) ?: return null
        if (r.status !in 200..299) return null
        return r.body.parseObject()?.let { sessionOf(it, "google") }
    }

    /**
     * Returns null when the code was sent, "NETWORK" when there is no response, and otherwise the
     * server's error code or HTTP_<status>.
     */
    fun sendEmailCode(email: String): String? {
        val r = request(
            "POST", if (canonical) V2_EMAIL_SEND else V1_EMAIL_SEND,
            JSONObject().put("email", email).put("purpose", "signin"), null,
        ) ?: return "NETWORK"
        if (r.status !in 200..299) return errCode(r.body.parseObject(), r.status)
        // Only in canonical mode is the success envelope checked; with canonical off any 2xx
        // counts as sent, whatever the body holds.
        if (canonical) {
            r.body.parseObject()?.let { dataOf(it) } ?: return "INVALID_RESPONSE"
        }
        return null
    }

    /**
     * Returns a session with a null error, or a null session with an error code: NETWORK,
     * INVALID_RESPONSE when a 2xx body is unusable, or the server's code.
     */
    fun loginWithEmail(
        email: String,
        code: String,
        deviceName: String,
        appVersion: String,
    ): Pair<Session?, String?> {
        val r = request(
            "POST", if (canonical) V2_EMAIL_VERIFY else V1_EMAIL_VERIFY,
            JSONObject()
                .put("email", email).put("code", code)
                .put("client", "android").put("device_name", deviceName)
                .put("app_version", appVersion),
            null,
        ) ?: return null to "NETWORK"

        val json = r.body.parseObject()
        // A 2xx status with an empty or non-JSON body skips this block and falls through to
        // errCode, which then yields HTTP_<status> such as HTTP_200.
        if (r.status in 200..299 && json != null) {
            return sessionOf(json, "email")?.let { it to null }
                ?: (null to "INVALID_RESPONSE")
        }
        return null to errCode(json, r.status)
    }

    /**
     * Takes error.code from the body when it is present and non-blank; otherwise, for example, a
     * 429 with no JSON body becomes "HTTP_429".
     */
    private fun errCode(body: JSONObject?, http: Int): String {
        return body?.optJSONObject("error")?.optString("code")?.takeIf(String::isNotBlank)
            ?: "HTTP_$http"
    }

    /**
     * With canonical false this returns UNSUPPORTED without any network call.
     */
    fun publicConfig(): Pair<PublicConfig?, String?> {
        if (!canonical) return null to "UNSUPPORTED"
        val response = request("GET", V2_CONFIG, null, null) ?: return null to "NETWORK"
        val body = response.body.parseObject()
        if (response.status !in 200..299 || body == null) return null to errCode(body, response.status)
        val data = dataOf(body) ?: return null to "INVALID_RESPONSE"
        val providers = data.optJSONObject("providers") ?: return null to "INVALID_RESPONSE"
        val version = data.optString("contract_version")
        val clientId = data.optString("google_web_client_id")
        val googleEnabled = providers.optBoolean("google")
        // Both provider keys must be present, the contract version must match exactly, and a
        // Google client id, at most 512 characters and free of control characters, is required
        // whenever Google sign-in is enabled.
        if (!providers.has("google") || !providers.has("email") || version != "identity.v2" ||
            clientId.length > 512 || clientId.any(Char::isISOControl) || googleEnabled && clientId.isBlank()
        ) return null to "INVALID_RESPONSE"
        return PublicConfig(
            contractVersion = version,
            googleEnabled = googleEnabled,
            emailEnabled = providers.optBoolean("email"),
            googleWebClientId = clientId,
        ) to null
    }

    /**
     * Sends only the fields that are not null and saves the returned user to AccountStore. It
     * keeps the provider of the current user, or "account" when there is none.
     */
    fun updateProfile(
        ctx: Context,
        nickname: String? = null,
        avatarUrl: String? = null,
    ): Pair<AccountStore.User?, String?> {
        if (!canonical) return null to "UNSUPPORTED"
        // An update with neither field set is refused locally, before any token lookup.
        if (nickname == null && avatarUrl == null) return null to "BAD_REQUEST"
        val token = validAccess(ctx)
        if (token.isBlank()) return null to "TOKEN_INVALID"
        val body = JSONObject()
        nickname?.let { body.put("nickname", it) }
        avatarUrl?.let { body.put("avatar_url", it) }
        val response = request("PATCH", V2_ME, body, token) ?: return null to "NETWORK"
        val parsed = response.body.parseObject()
        if (response.status !in 200..299 || parsed == null) {
            // A 401 or 403 means the server refused the token, so the stored account is cleared;
            // other failures leave it in place.
            if (response.status == 401 || response.status == 403) AccountStore.clear(ctx)
            return null to errCode(parsed, response.status)
        }
        val userJson = dataOf(parsed)?.optJSONObject("user") ?: return null to "INVALID_RESPONSE"
        val previous = AccountStore.current(ctx)
        val user = userOf(userJson, previous?.provider ?: "account") ?: return null to "INVALID_RESPONSE"
        AccountStore.updateUser(ctx, user)
        return user to null
    }

    fun listSessions(ctx: Context): Pair<List<DeviceSession>?, String?> {
        if (!canonical) return null to "UNSUPPORTED"
        val token = validAccess(ctx)
        if (token.isBlank()) return null to "TOKEN_INVALID"
        val response = request("GET", V2_SESSIONS, null, token) ?: return null to "NETWORK"
        val parsed = response.body.parseObject()
        if (response.status !in 200..299 || parsed == null) {
            if (response.status == 401 || response.status == 403) AccountStore.clear(ctx)
            return null to errCode(parsed, response.status)
        }
        val data = dataOf(parsed) ?: return null to "INVALID_RESPONSE"
        val entries = data.optJSONArray("sessions") ?: return null to "INVALID_RESPONSE"
        // More than 20 entries is treated as a malformed reply rather than cut short.
        if (entries.length() > 20) return null to "INVALID_RESPONSE"
        val sessions = ArrayList<DeviceSession>(entries.length())
        for (index in 0 until entries.length()) {
            val entry = entries.optJSONObject(index) ?: return null to "INVALID_RESPONSE"
            val sessionId = entry.optString("session_id")
            val client = entry.optString("client")
            val deviceName = entry.optString("device_name")
            val appVersion = entry.optString("app_version")
            val createdAt = entry.optLong("created_at", -1L)
            val lastSeenAt = entry.optLong("last_seen_at", -1L)
            val expiresAt = entry.optLong("expires_at", -1L)
            // Missing timestamps default to -1 and fail here. Times must also be ordered:
            // createdAt >= 0, lastSeenAt >= createdAt, and expiresAt strictly after createdAt. One
            // bad entry rejects the whole list.
            if (!isCanonicalSessionId(sessionId) || client.length > 16 || deviceName.length > 64 ||
                appVersion.length > 32 || createdAt < 0L || lastSeenAt < createdAt || expiresAt <= createdAt
            ) return null to "INVALID_RESPONSE"
            sessions += DeviceSession(
                sessionId, client, deviceName, appVersion, createdAt, lastSeenAt,
                expiresAt, entry.optBoolean("current", false),
            )
        }
        return sessions to null
    }

    fun revokeSession(ctx: Context, session: DeviceSession): String? {
        if (!canonical) return "UNSUPPORTED"
        // The id goes into the URL path, so it is checked first; a valid id holds only the prefix
        // and base64url characters, with no '/' or '?'.
        if (!isCanonicalSessionId(session.sessionId)) return "BAD_REQUEST"
        val token = validAccess(ctx)
        if (token.isBlank()) return "TOKEN_INVALID"
        val response = request("DELETE", "$V2_SESSIONS/${session.sessionId}", null, token) ?: return "NETWORK"
        val parsed = response.body.parseObject()
        if (response.status !in 200..299 || parsed == null) {
            if (response.status == 401 || response.status == 403) AccountStore.clear(ctx)
            return errCode(parsed, response.status)
        }
        if (dataOf(parsed)?.optBoolean("revoked") != true) return "INVALID_RESPONSE"
        // Revoking the session this device is using also drops the local credentials, so later
        // calls do not send a token that has been revoked.
        if (session.current) AccountStore.clear(ctx)
        return null
    }

    /**
     * Requests account deletion and clears the stored session only if it still
     * belongs to [expectedAccountId] and carries the token used for the request.
     */
    fun requestAccountDeletion(ctx: Context, expectedAccountId: String): String? {
        if (!canonical) return "UNSUPPORTED"
        // Takes the token stored for this exact account instead of calling validAccess, so no
        // refresh happens; only a canonical access token is accepted.
        val token = AccountStore.sessionTokenForAccount(ctx, expectedAccountId)
            ?.takeIf(::isCanonicalAccessToken)
            ?: return "TOKEN_INVALID"
        val response = request(
            "DELETE",
            V2_ME,
            JSONObject().put("confirmation", "DELETE"),
            token,
        ) ?: return "NETWORK"
        val parsed = response.body.parseObject()
        // Only 202 counts as accepted; any other status, including 200, is reported as an error.
        if (response.status != 202 || parsed == null) {
            if (response.status == 401 || response.status == 403) {
                AccountStore.clearSessionIfMatching(ctx, expectedAccountId, token)
            }
            return errCode(parsed, response.status)
        }
        val state = dataOf(parsed)?.optString("state")
        if (state != "deletion_pending") return "INVALID_RESPONSE"
        // The stored session is cleared only once the server reports deletion_pending, and through
        // the same account-and-token match used on a 401 or 403.
        AccountStore.clearSessionIfMatching(ctx, expectedAccountId, token)
        return null
    }

    /**
     * Returns a usable access token, or "" when none is available. Synchronized, shared with
     * refreshAirPushAccess, so concurrent callers do not both spend the same refresh token. Any
     * exception other than cancellation also yields "".
     */
    @Synchronized
    fun validAccess(ctx: Context): String {
        return try {
            // These AccountStore calls may throw; the catch below turns such failures into "".
            val stored = AccountStore.sessionTokenOrThrow(ctx).trim()
            if (stored.startsWith(AIRPUSH_ACCESS_PREFIX)) {
                // AirPush branch: no token is handed out while a deletion is blocking this
                // account. The token is refreshed only when AccountStore marks it expired.
                val session = AccountStore.airPushSession(ctx) ?: return ""
                if (AccountDeletionCoordinator.isSessionBlocked(ctx, session.accountId)) {
                    return ""
                }
                if (session.isAccessExpired)
                    refreshAirPushSession(ctx, session)
                else
                    session.accessToken
            } else {
                // With canonical false, the first check never fires. The second clears a stored
                // canonical-format token, since V1 endpoints would not accept it.
                if (canonical && !isCanonicalAccessToken(stored)) {
                    AccountStore.clear(ctx)
                    return ""
                }
                if (!canonical && isCanonicalAccessToken(stored)) {
                    AccountStore.clear(ctx)
                    return ""
                }
                // An unexpired token is returned as stored. Otherwise the refresh token is sent to
                // the refresh endpoint, and the pair that comes back replaces the stored one.
                if (!AccountStore.accessExpiredOrThrow(ctx)) stored else {
                    val rt = AccountStore.refreshTokenOrThrow(ctx).trim()
                    // With canonical false, a blank refresh token just yields "" and the stored
                    // account is kept.
                    if (rt.isBlank() || (canonical && !isCanonicalRefreshToken(rt))) {
                        if (canonical) AccountStore.clear(ctx)
                        ""
                    } else {
                        val r = request(
                            "POST", if (canonical) V2_REFRESH else V1_REFRESH,
                            JSONObject().put("refresh_token", rt), null
                        )
                            ?: return ""
                        // Only an explicit 401 or 403 on refresh clears the account; network
                        // errors and other statuses return "" and keep the stored tokens for a
                        // later try.
                        if (r.status == 401 || r.status == 403) {
                            AccountStore.clear(ctx)
                            return ""
                        }
                        if (r.status !in 200..299) return ""
                        // With canonical false the raw body is used as the payload, matching
                        // dataOf.
                        val data =
                            r.body.parseObject()?.let { if (canonical) dataOf(it) else it }
                                ?: return ""
                        val access = data.optString("access_token")
                        val next = data.optString("refresh_token")
                        val expires = data.optLong("expires_in", 0)
                        if (access.isBlank() || next.isBlank() || expires <= 0) return ""
                        if (canonical && (!isCanonicalAccessToken(access) || !isCanonicalRefreshToken(next))) return ""
                        // The new access token, the rotated refresh token and the new expiry are
                        // saved together before the access token is returned.
                        AccountStore.updateTokens(ctx, access, next, expires)
                        access
                    }
                }
            }
        } catch (error: Exception) {
            // Cancellation is rethrown so that callers running in coroutines still stop; other
            // failures are logged by exception class name only, without token values.
            if (error is CancellationException) throw error
            android.util.Log.w(TAG, "event=auth_access_unavailable error_type=${error.javaClass.simpleName}")
            ""
        }
    }

    /**
     * Refreshes the stored AirPush session only while its access token still equals
     * [expectedAccessToken]; synchronized with [validAccess].
     */
    @Synchronized
    fun refreshAirPushAccess(ctx: Context, expectedAccessToken: String): String {
        return try {
            val session = AccountStore.airPushSession(ctx) ?: return ""
            // If another caller has already refreshed, the stored token no longer matches and this
            // returns "" rather than refreshing a second time.
            if (session.accessToken != expectedAccessToken) return ""
            refreshAirPushSession(ctx, session)
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            android.util.Log.w(TAG, "event=auth_refresh_unavailable error_type=${error.javaClass.simpleName}")
            ""
        }
    }

    /**
     * Gives the refreshed access token only when AccountStore.applyAirPushRefresh returns true and
     * a refreshed value exists; any other outcome gives "".
     */
    private fun refreshAirPushSession(ctx: Context, original: AccountStore.AirPushSession): String {
        if (AccountDeletionCoordinator.isSessionBlocked(ctx, original.accountId)) return ""
        val (refreshed, failure) = AirPushAccountApi.refresh(original.refreshToken)
        // A 401 or 403 from the refresh marks the old session as invalid; other failures are
        // passed on with invalid set to false.
        val invalid = failure != null && (failure.httpStatus == 401 || failure.httpStatus == 403)
        return if (
            AccountStore.applyAirPushRefresh(ctx, original, refreshed, invalid) &&
            refreshed != null
        ) {
            refreshed.accessToken
        } else {
            ""
        }
    }

    /**
     * Fetches the current user without saving it, unlike updateProfile. A 401 or 403 clears the
     * stored account, and any other failure returns null.
     */
    fun me(ctx: Context): AccountStore.User? {
        val token = validAccess(ctx)
        if (token.isBlank()) return null
        val r = request(
            "GET",
            if (canonical) V2_ME else V1_ME,
            null,
            token
        ) ?: return null
        if (r.status == 401 || r.status == 403) {
            AccountStore.clear(ctx)
            return null
        }
        if (r.status !in 200..299) return null

        val root = r.body.parseObject() ?: return null
        // The user object sits under data.user in canonical mode; otherwise the whole body is read
        // as the user.
        val user = (if (canonical) dataOf(root)?.optJSONObject("user") else root)
        val previous = AccountStore.current(ctx)
        return user?.let { userOf(it, previous?.provider ?: "account") }
    }

    /**
     * Only available on the V1 contract. Returns the bound device's name, "" when the reply
     * carries no name, and null on any failure.
     */
    fun claimDevice(ctx: Context, bindCode: String): String? {
        if (canonical) return null
        val token = validAccess(ctx)
        if (token.isBlank()) return null
        val r = request(
            "POST", V1_DEVICE_CLAIM, JSONObject().put("bind_code", bindCode),
            token
        ) ?: return null
        if (r.status !in 200..299) return null
        return r.body.parseObject()?.optJSONObject("device")?.optString("device_name")
    }

    /**
     * validAccess may refresh an expired token first, so logging out can itself make a refresh
     * request.
     */
    fun logout(ctx: Context) {
        val token = validAccess(ctx)
        if (token.isBlank()) return

        // AirPush tokens are revoked through AirPushAccountApi; a failure it reports is logged
        // with its status and code.
        if (token.startsWith(AIRPUSH_ACCESS_PREFIX)) {
            AirPushAccountApi.logout(token)?.let {
                android.util.Log.w(TAG, "event=logout_failed status=${it.httpStatus} reason=${it.code}")
            }
            return
        }

        val response = if (canonical) request("DELETE", V2_LOGOUT, null, token)
        else request("POST", V1_LOGOUT, JSONObject(), token)
        // Only a missing response is logged; the HTTP status is not inspected here.
        if (response == null) android.util.Log.w(TAG, "event=logout_unavailable")
    }

    /** Zero-dependency HTTPS client with enforced timeouts and a response-size cap. */
    private fun request(method: String, path: String, body: JSONObject?, token: String?): Response? {
        // Only fixed paths under /api/ are allowed; a query or fragment in the path would change
        // where the request goes.
        if (!path.startsWith("/api/") || '?' in path || '#' in path) return null
        val url = runCatching { URL("$BASE$path") }.getOrNull() ?: return null
        // The built URL is checked again against the expected https host on the default port, with
        // no credentials, query or fragment.
        if (
            url.protocol != "https" || url.host != CANONICAL_HOST ||
            (url.port != -1 && url.port != 443) || url.userInfo != null ||
            url.query != null || url.ref != null
        ) return null
        val payload = body?.toString()?.toByteArray(Charsets.UTF_8)
        // The body is serialized once; the same bytes are measured here and sent with a fixed
        // length below.
        if (payload != null && payload.size > MAX_REQUEST_BYTES) return null
        var connection: HttpURLConnection? = null
        return try {
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            // Redirects are not followed, so a 3xx comes back as its own status instead of being
            // sent on to another host with the bearer header attached.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (payload != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setFixedLengthStreamingMode(payload.size)
                connection.outputStream.use { it.write(payload) }
            }
            val status = connection.responseCode
            // contentLengthLong is -1 when the length is not declared; such bodies pass this check
            // and are capped while being read.
            if (connection.contentLengthLong > MAX_RESPONSE_BYTES) return null
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // Non-2xx bodies are read from errorStream so that error codes can be parsed. A null
            // stream gives an empty body, which parseObject turns into null.
            val responseBody = stream?.use { it.readLimited(MAX_RESPONSE_BYTES) } ?: ByteArray(0)
            Response(status, responseBody)
        } catch (_: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Gives null for an empty body, invalid JSON or a top-level JSON array, since the JSONObject
     * constructor throws on anything but an object.
     */
    private fun ByteArray.parseObject(): JSONObject? =
        runCatching { if (isEmpty()) null else JSONObject(toString(Charsets.UTF_8)) }.getOrNull()

    /**
     * Reads in 4 KiB chunks and fails as soon as the total would pass the maximum, so at most
     * about maximum bytes are ever held.
     */
    private fun InputStream.readLimited(maximum: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4 * 1024)
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            // check throws IllegalStateException, which request catches and turns into a null
            // response.
            check(output.size() + read <= maximum) { "response too large" }
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    /**
     * Raw status and body of one HTTP exchange, used only inside this object.
     */
    private data class Response(val status: Int, val body: ByteArray)
}
