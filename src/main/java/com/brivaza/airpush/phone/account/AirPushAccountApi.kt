/*
 * Wraps an HTTPS JSON account service for email and Google sign-in, email registration, token
 * refresh, logout, password reset and Google identity linking. Each public call builds a
 * JSONObject body and passes it to request. request checks its inputs, keeps the target on one
 * https origin and POSTs with time and size limits. It returns the status and raw bytes, or null
 * for any local refusal or I/O failure. Callers then either build an AuthApi.Session through
 * parseSessionResponse or check the success flag, and failureOf turns error bodies into ApiFailure
 * codes. The object holds no mutable state, and every call blocks on network I/O.
 */
package com.brivaza.airpush.phone.account

import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

object AirPushAccountApi {

    private const val TAG = "AirPushAccountApi"
    private const val API_PREFIX = "/api/airpush/v1/"
    private const val LOGOUT_PATH = API_PREFIX + "auth/logout"
    private const val GOOGLE_LOGIN_PATH = API_PREFIX + "auth/google"
    private const val GOOGLE_LINK_PATH = API_PREFIX + "account/identities/google"
    private const val EMAIL_LOGIN_PATH = API_PREFIX + "auth/email/login"
    private const val PASSWORD_RESET_REQUEST_PATH = API_PREFIX + "auth/password-reset/request"
    private const val REGISTRATION_CODE_PATH = API_PREFIX + "auth/email/registration-code"
    private const val REGISTER_PATH = API_PREFIX + "auth/email/register"
    private const val REFRESH_PATH = API_PREFIX + "auth/token/refresh"
    private const val ACCESS_PREFIX = ""
    private const val REFRESH_PREFIX = ""
    private const val CONNECT_TIMEOUT_MILLIS = 12_000
    private const val READ_TIMEOUT_MILLIS = 15_000
    /**
     * Limits in bytes: 16 KiB for the encoded request body and 128 KiB for the response, checked
     * against both the Content-Length header and the bytes actually read.
     */
    private const val MAX_REQUEST_BYTES = 16 * 1024
    private const val MAX_RESPONSE_BYTES = 128 * 1024
    private const val MAX_EMAIL_LENGTH = 254
    private const val MAX_NAME_LENGTH = 128
    private const val MAX_URL_LENGTH = 2048
    private const val MAX_GOOGLE_AUTHORIZED_PARTY_LENGTH = 255
    private const val MAX_IDENTIFIER_LENGTH = 128
    private const val GOOGLE_AUTHORIZED_PARTY_HEADER = ""
    private const val INVALID_RESPONSE = "INVALID_RESPONSE"
    private const val NETWORK_ERROR = "NETWORK"
    private const val INVALID_GOOGLE_TOKEN = "INVALID_GOOGLE_TOKEN"
    /**
     * Punctuation allowed in an idempotency key besides letters and digits.
     */
    private const val IDEMPOTENCY_SAFE_CHARS = "._:-"

    /**
     * Registration step-one result; parsing guarantees a non-blank id of at most 128 chars, expiry
     * above zero and a non-negative resend delay, all in seconds.
     */
    data class RegistrationChallengeResult(
        val challengeId: String,
        val expiresInSeconds: Long,
        val resendAfterSeconds: Long
    )

    /**
     * httpStatus 0 marks failures where no usable HTTP response exists; code is the server's error
     * code, HTTP_<status>, or one of the local constants above.
     */
    data class ApiFailure(val code: String, val httpStatus: Int)

    fun loginGoogle(idToken: String, idempotencyKey: String): Pair<AuthApi.Session?, ApiFailure?> {
        /**
         * A token whose payload yields no usable authorized party fails here with status 0, before
         * any network traffic.
         */
        val googleAuthorizedParty = googleAuthorizedParty(idToken) ?: return null to ApiFailure(INVALID_GOOGLE_TOKEN, 0)
        val body = JSONObject().put("id_token", idToken)
        /**
         * request also returns null when it refuses the inputs, such as a malformed idempotency
         * key, so that case is reported as NETWORK too.
         */
        val response = request(GOOGLE_LOGIN_PATH, body, idempotencyKey, accessToken = null, googleAuthorizedParty = googleAuthorizedParty)
            ?: return null to ApiFailure(NETWORK_ERROR, 0)
        /**
         * The provider string is stored on the resulting User; other session calls keep the
         * default "email".
         */
        return parseSessionResponse(response, "google")
    }

    fun login(email: String, password: String, idempotencyKey: String): Pair<AuthApi.Session?, ApiFailure?> {
        val body = JSONObject().put("email", email).put("password", password)
        val response = request(EMAIL_LOGIN_PATH, body, idempotencyKey, accessToken = null, googleAuthorizedParty = null)
            ?: return null to ApiFailure(NETWORK_ERROR, 0)
        return parseSessionResponse(response)
    }

    fun requestRegistrationCode(
        email: String,
        password: String,
        idempotencyKey: String
    ): Pair<RegistrationChallengeResult?, ApiFailure?> {
        val body = JSONObject().put("email", email).put("password", password)
        val response = request(REGISTRATION_CODE_PATH, body, idempotencyKey, accessToken = null, googleAuthorizedParty = null)
            ?: return null to ApiFailure(NETWORK_ERROR, 0)
        val root = parseObject(response.body)
        // Success needs both a 2xx status and "success": true; a 200 whose success flag is false
        // still goes through failureOf.
        if (response.status !in 200..299 || root?.optBoolean("success") != true) {
            return null to failureOf(root, response.status)
        }
        val data = root.optJSONObject("data") ?: return null to ApiFailure(INVALID_RESPONSE, response.status)
        val challengeId = data.optString("challenge_id")
        val expiresIn = data.optLong("expires_in")
        val resendAfter = data.optLong("resend_after")
        // optLong yields 0 for a missing key, so an absent expires_in fails here with
        // INVALID_RESPONSE and the 2xx status.
        if (challengeId.isBlank() || challengeId.length > MAX_IDENTIFIER_LENGTH || expiresIn <= 0L || resendAfter < 0L) {
            return null to ApiFailure(INVALID_RESPONSE, response.status)
        }
        return RegistrationChallengeResult(challengeId, expiresIn, resendAfter) to null
    }

    fun completeRegistration(
        challengeId: String,
        code: String,
        idempotencyKey: String
    ): Pair<AuthApi.Session?, ApiFailure?> {
        val body = JSONObject().put("challenge_id", challengeId).put("code", code)
        val response = request(REGISTER_PATH, body, idempotencyKey, accessToken = null, googleAuthorizedParty = null)
            ?: return null to ApiFailure(NETWORK_ERROR, 0)
        return parseSessionResponse(response)
    }

    fun refresh(refreshToken: String): Pair<AuthApi.Session?, ApiFailure?> {
        // A token failing the prefix check is rejected locally as TOKEN_INVALID with 401, matching
        // a server rejection without a request.
        if (!refreshToken.startsWith(REFRESH_PREFIX)) return null to ApiFailure("TOKEN_INVALID", 401)
        val body = JSONObject().put("refresh_token", refreshToken)
        // Refresh and logout send no Idempotency-Key header.
        val response = request(REFRESH_PATH, body, idempotencyKey = null, accessToken = null, googleAuthorizedParty = null)
            ?: return null to ApiFailure(NETWORK_ERROR, 0)
        return parseSessionResponse(response)
    }

    fun logout(accessToken: String): ApiFailure? {
        if (!accessToken.startsWith(ACCESS_PREFIX)) return ApiFailure("TOKEN_INVALID", 401)
        // Logout posts an empty JSON object "{}"; only the bearer header identifies the session.
        val response = request(LOGOUT_PATH, JSONObject(), idempotencyKey = null, accessToken = accessToken, googleAuthorizedParty = null)
            ?: return ApiFailure(NETWORK_ERROR, 0)
        val root = parseObject(response.body)
        return if (response.status in 200..299 && root?.optBoolean("success") == true) {
            null
        } else {
            failureOf(root, response.status)
        }
    }

    fun requestPasswordReset(email: String, idempotencyKey: String): ApiFailure? {
        // The length limit applies after trimming, so whitespace-only input becomes empty and
        // fails locally as INVALID_RESPONSE with 400.
        val normalizedEmail = email.trim()
        if (normalizedEmail.isEmpty() || normalizedEmail.length > MAX_EMAIL_LENGTH) {
            return ApiFailure(INVALID_RESPONSE, 400)
        }
        val body = JSONObject().put("email", normalizedEmail)
        val response = request(PASSWORD_RESET_REQUEST_PATH, body, idempotencyKey, accessToken = null, googleAuthorizedParty = null)
            ?: return ApiFailure(NETWORK_ERROR, 0)
        val root = parseObject(response.body)
        return if (response.status in 200..299 && root?.optBoolean("success") == true) null else failureOf(root, response.status)
    }

    fun linkGoogleIdentity(
        idToken: String,
        idempotencyKey: String,
        accessToken: String
    ): ApiFailure? {
        val body = JSONObject().put("id_token", idToken)
        // Linking authenticates with the bearer token and sends no authorized-party header, unlike
        // loginGoogle.
        val response = request(GOOGLE_LINK_PATH, body, idempotencyKey, accessToken = accessToken, googleAuthorizedParty = null)
            ?: return ApiFailure(NETWORK_ERROR, 0)
        val root = parseObject(response.body)
        return if (response.status in 200..299 && root?.optBoolean("success") == true) {
            null
        } else {
            failureOf(root, response.status)
        }
    }

    /**
     * Turns a response into a Session: checks status and success flag, reads data.account and the
     * token fields, checks their bounds, then builds the User.
     */
    private fun parseSessionResponse(response: Response, provider: String = "email"): Pair<AuthApi.Session?, ApiFailure?> {
        val root = parseObject(response.body)
        if (response.status !in 200..299 || root?.optBoolean("success") != true) {
            return null to failureOf(root, response.status)
        }
        val data = root.optJSONObject("data") ?: return null to ApiFailure(INVALID_RESPONSE, response.status)
        val account = data.optJSONObject("account") ?: return null to ApiFailure(INVALID_RESPONSE, response.status)
        val accountId = account.optString("account_id")
        val email = account.optString("email")
        val name = account.optString("name")
        val picture = account.optString("picture")
        val accessToken = data.optString("access_token")
        val refreshToken = data.optString("refresh_token")
        val expiresIn = data.optLong("expires_in")
        // optString returns "" for missing keys, so absent email, name or picture pass these
        // checks; only account_id must be non-blank.
        if (
            accountId.isBlank() ||
            accountId.length > MAX_IDENTIFIER_LENGTH ||
            email.length > MAX_EMAIL_LENGTH ||
            name.length > MAX_NAME_LENGTH ||
            picture.length > MAX_URL_LENGTH ||
            !accessToken.startsWith(ACCESS_PREFIX) ||
            !refreshToken.startsWith(REFRESH_PREFIX) ||
            expiresIn <= 0
        ) {
            return null to ApiFailure(INVALID_RESPONSE, response.status)
        }
        val user = AccountStore.User(
            accountId,
            email,
            name.ifBlank { email.substringBefore('@') },
            picture,
            provider
        )
        return AuthApi.Session(user, accessToken, refreshToken, expiresIn, false) to null
    }

    private fun request(
        path: String,
        body: JSONObject,
        idempotencyKey: String?,
        accessToken: String?,
        googleAuthorizedParty: String?
    ): Response? {
        // Guards against a path outside the API prefix.
        if (!path.startsWith(API_PREFIX)) return null
        // Keys must be 16 to 128 chars of letters, digits or the safe punctuation; isLetterOrDigit
        // also accepts non-ASCII letters. A key that fails is refused here with null.
        if (idempotencyKey != null && (idempotencyKey.length !in 16..128 || idempotencyKey.any {
                !it.isLetterOrDigit() && it !in IDEMPOTENCY_SAFE_CHARS
            })) {
            return null
        }
        if (accessToken != null && !accessToken.startsWith(ACCESS_PREFIX)) return null
        val base = "https://account.example".trimEnd(*charArrayOf())
        val baseUrl = runCatching { URL(base) }.getOrNull() ?: return null
        // The base must be a bare https origin on the default port
        if (baseUrl.protocol != "https" || baseUrl.host.isBlank() || baseUrl.port != -1 && baseUrl.port != 443 ||
            baseUrl.userInfo != null || baseUrl.query != null || baseUrl.ref != null || baseUrl.path !in listOf("", "/")
        ) return null
        // The path is appended to the base and the result is checked again, so a path cannot move
        // the request to another host, port or scheme.
        val url = runCatching { URL(base + path) }.getOrNull() ?: return null
        // The resolved target must stay on the same origin as the base
        if (url.protocol != "https" || url.host != baseUrl.host || url.port != baseUrl.port ||
            url.userInfo != null || url.query != null || url.ref != null
        ) return null
        val encodedBody = body.toString().toByteArray(Charsets.UTF_8)
        // Oversized bodies are refused before any connection is opened.
        if (encodedBody.size > MAX_REQUEST_BYTES) return null
        var connection: HttpURLConnection? = null
        try {
            connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MILLIS
                readTimeout = READ_TIMEOUT_MILLIS
                // With redirects off, a 3xx comes back as-is and callers report it via failureOf,
                // e.g. HTTP_302.
                instanceFollowRedirects = false
                useCaches = false
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Accept-Language", acceptedLanguage())
                setRequestProperty("Content-Type", "application/json")
                idempotencyKey?.let { setRequestProperty("Idempotency-Key", it) }
                accessToken?.let { setRequestProperty("Authorization", "Bearer $it") }
                googleAuthorizedParty?.let { setRequestProperty(GOOGLE_AUTHORIZED_PARTY_HEADER, it) }
                // Fixed-length streaming sends Content-Length for the known body size instead of
                // buffering or chunking.
                setFixedLengthStreamingMode(encodedBody.size)
            }
            connection.outputStream.use { it.write(encodedBody) }
            // Reading responseCode completes the exchange and blocks until the status line arrives
            // or the read timeout fires.
            val status = connection.responseCode
            // contentLengthLong is -1 when the header is absent, which passes here; readLimited
            // then enforces the cap while reading.
            if (connection.contentLengthLong > MAX_RESPONSE_BYTES) {
                connection.disconnect()
                return null
            }
            // errorStream may be null; the body then becomes empty, parseObject returns null and
            // failureOf reports HTTP_<status>.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val responseBody = stream?.use { readLimited(it) } ?: ByteArray(0)
            val response = Response(status, responseBody)
            val errorCode = if (status in 200..299) {
                "none"
            } else {
                // Only the error code is logged, never the body or headers, so tokens stay out of
                // the log.
                parseObject(response.body)?.optJSONObject("error")?.opt("code")?.toString() ?: ""
            }
            Log.i(TAG, "event=airpush_account_response path=$path status=$status error_code=$errorCode")
            connection.disconnect()
            return response
        } catch (error: Exception) {
            Log.w(TAG, "event=airpush_account_request_failed reason=${error::class.java.simpleName}")
            connection?.disconnect()
            return null
        } catch (error: Throwable) {
            connection?.disconnect()
            throw error
        }
    }

    /**
     * e.g. a 409 with {"error":{"code":"EMAIL_TAKEN"}} gives ApiFailure("EMAIL_TAKEN", 409); a
     * missing or blank code gives "HTTP_409". A numeric code such as 42 becomes "42" via toString.
     */
    private fun failureOf(root: JSONObject?, status: Int): ApiFailure {
        val code = root?.optJSONObject("error")?.opt("code")?.toString()
            ?.takeIf { it.isNotBlank() }
            ?: "HTTP_$status"
        return ApiFailure(code, status)
    }

    private fun acceptedLanguage(): String {
        val language = Locale.getDefault().language
        return if (language.equals("", ignoreCase = true)) "" else ""
    }

    /**
     * Expects exactly three segments and decodes the middle one as URL-safe unpadded Base64 JSON;
     * the signature is not checked here. The trimmed claim is returned only if it has 1 to 255
     * letters, digits, '-', '_' or '.'.
     */
    private fun googleAuthorizedParty(idToken: String): String? {
        val parts = idToken.split(*charArrayOf())
        if (parts.size != 3) return null
        val payload = runCatching {
            JSONObject(
                String(
                    Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP),
                    Charsets.UTF_8
                )
            )
        }.getOrNull() ?: return null
        val authorizedParty = payload.optString("").trim()
        return authorizedParty.takeIf {
            it.length in 1..MAX_GOOGLE_AUTHORIZED_PARTY_LENGTH &&
                it.all { char -> char.isLetterOrDigit() || char == '-' || char == '_' || char == '.' }
        }
    }

    /**
     * Empty or malformed input gives null, which callers treat as an absent error body.
     */
    private fun parseObject(bytes: ByteArray): JSONObject? {
        if (bytes.isEmpty()) return null
        return runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull()
    }

    /**
     * Reads in 4 KiB chunks and throws once the total would pass 128 KiB: with 126 KiB already
     * read, a further 4 KiB chunk makes 130 and throws, and request's catch turns that into null.
     */
    private fun readLimited(input: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            if (output.size() + read > MAX_RESPONSE_BYTES) throw IllegalStateException("response too large")
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    /**
     * Status plus the raw response bytes, which each caller parses itself.
     */
    private data class Response(val status: Int, val body: ByteArray)
}
