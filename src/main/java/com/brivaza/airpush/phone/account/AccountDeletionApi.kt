/*
 * Client for an account-deletion HTTP service: it looks up the signed-in account, obtains a
 * deletion token, and deletes the account either with a bearer access token or, without one,
 * through routes that report status, verify a Google identity and complete deletion. Every public
 * call checks its token inputs locally and then goes through airPushRequest. airPushRequest runs
 * the blocking HttpURLConnection work on Dispatchers.IO and returns a Result instead of throwing.
 * A reply counts only when it has the exact expected HTTP status and success=true; its "data"
 * object then goes to a per-call decoder, and a null from the decoder becomes INVALID_RESPONSE.
 * The object keeps no mutable state, and each request opens and disconnects its own connection.
 */
package com.brivaza.airpush.phone.account

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

object AccountDeletionApi {
    private const val TAG = "AccountDeletionApi"
    private const val TEST_ORIGIN = "https://test.deletion-service.example"
    private const val PROD_ORIGIN = "https://live.deletion-service.example"
    /**
     * Routes start with "/", so trimming a trailing slash keeps "$origin$route" to a single
     * separator.
     */
    internal val origin = TEST_ORIGIN.trimEnd('/')
    /**
     * Any origin other than the two constants is labelled "unsupported", and airPushRequest
     * refuses such an origin before opening a connection.
     */
    val environment: String = when (origin) {
        TEST_ORIGIN -> "test"
        PROD_ORIGIN -> "prod"
        else -> "unsupported"
    }
    private const val API_PREFIX = "/api/airpush/v1"
    private const val ACCOUNT_ROUTE = "$API_PREFIX/account"
    private const val INTENT_ROUTE = "$API_PREFIX/account/deletion-intents"
    private const val RECOVERY_ROUTE = "$API_PREFIX/auth/account-deletion"
    private const val STATUS_ROUTE = "$RECOVERY_ROUTE/status"
    private const val COMPLETE_ROUTE = "$RECOVERY_ROUTE/complete"
    private const val GOOGLE_IDENTITY_ROUTE = "$RECOVERY_ROUTE/google-identity"
    private const val JSON_CONTENT_TYPE = "application/json"
    private const val CONNECT_TIMEOUT_MILLIS = 12_000
    private const val READ_TIMEOUT_MILLIS = 15_000
    /**
     * Measured on the UTF-8 encoding of the serialized body and checked before any connection is
     * made.
     */
    private const val MAX_REQUEST_BYTES = 16 * 1024
    /**
     * Enforced twice: against a declared Content-Length, and again while the bytes are actually
     * read.
     */
    private const val MAX_RESPONSE_BYTES = 128 * 1024
    /**
     * Counted in UTF-8 bytes, not characters.
     */
    private const val MAX_GOOGLE_ID_TOKEN_BYTES = 12_000
    private const val MAX_VERIFICATION_PROOF_LENGTH = 2_048
    private const val ACCESS_TOKEN_PREFIX = "ap_at_"
    private const val DELETION_TOKEN_PREFIX = "ap_del_"
    /**
     * A server error code is reported only if it is 1 to 80 letters, digits, '_', '.' or '-';
     * otherwise a generic code is used instead.
     */
    private val errorCodePattern = Regex("""[A-Za-z0-9_.-]{1,80}""")

    /**
     * Failure.code is either a local code (NETWORK, TOKEN_INVALID, ...), a server code, or
     * HTTP_<status>; httpStatus is null when no response status was read.
     */
    sealed interface Result<out T> {
        class Success<T>(val value: T) : Result<T>
        class Failure(
            val code: String,
            val httpStatus: Int? = null,
            val retryAfterSeconds: Long? = null,
        ) : Result<Nothing>
    }

    class Target(val accountId: String, val status: String, val googleLinked: Boolean)

    class Intent(val deletionToken: String, val expiresInSeconds: Long)

    class Receipt(
        val accountStatus: String,
        val cleanupStatus: String,
        val state: String,
        val deletionId: String?,
        val requestedAt: String?,
        val completedAt: String?,
    )

    class GoogleVerification(val verificationProof: String)

    suspend fun currentAccount(accessToken: String?): Result<Target> =
        airPushRequest("GET", ACCOUNT_ROUTE, accessToken, acceptedStatus = 200) {
            /**
             * Each required field that is missing or has the wrong type makes the decoder return
             * null, which the caller reports as INVALID_RESPONSE.
             */
            val account = it.optJSONObject("account") ?: return@airPushRequest null
            val accountId = account.nonBlankString("account_id") ?: return@airPushRequest null
            val status = account.nonBlankString("status") ?: return@airPushRequest null
            /**
             * Only a JSON boolean is accepted; the string "true" fails the cast.
             */
            val googleLinked = account.opt("google_linked") as? Boolean ?: return@airPushRequest null
            Target(accountId, status, googleLinked)
        }

    suspend fun createIntent(accessToken: String?): Result<Intent> =
        airPushRequest("POST", INTENT_ROUTE, accessToken, JSONObject(), acceptedStatus = 200) { response ->
            val token = response.nonBlankString("deletion_token")
            // optLong yields 0 for a missing or non-numeric value, and 0 lies outside
            // 1..Int.MAX_VALUE, so an absent expiry rejects the intent. For example, 600 is
            // accepted.
            val expiresIn = response.optLong("expires_in")
            if (token != null && isDeletionToken(token) && expiresIn in 1..Int.MAX_VALUE) {
                Intent(token, expiresIn)
            } else {
                null
            }
        }

    suspend fun deleteAccount(accessToken: String?, deletionToken: String): Result<Receipt> {
        // A malformed token fails here without any network call.
        if (!isDeletionToken(deletionToken)) return Result.Failure("INVALID_DELETION_TOKEN")
        return airPushRequest("DELETE", ACCOUNT_ROUTE, accessToken, confirmationBody(deletionToken), acceptedStatus = 202) {
            val receipt = receiptOf(it)
            // A successful 202 whose account_status is "active" is still turned into
            // INVALID_RESPONSE.
            if (receipt?.accountStatus == "deleted") receipt
            else null
        }
    }

    suspend fun status(deletionToken: String): Result<Receipt> {
        if (!isDeletionToken(deletionToken)) return Result.Failure("INVALID_DELETION_TOKEN")
        // No access token is sent, so the deletion token alone identifies the request, and a
        // receipt with either account status is accepted.
        return airPushRequest(
            "POST",
            STATUS_ROUTE,
            accessToken = null,
            requestBody = JSONObject().put("deletion_token", deletionToken),
            acceptedStatus = 200,
            decode = this::receiptOf,
        )
    }

    suspend fun complete(deletionToken: String): Result<Receipt> {
        if (!isDeletionToken(deletionToken)) return Result.Failure("INVALID_DELETION_TOKEN")
        return airPushRequest(
            "POST",
            COMPLETE_ROUTE,
            accessToken = null,
            requestBody = confirmationBody(deletionToken),
            acceptedStatus = 202,
        ) {
            val receipt = receiptOf(it)
            if (receipt?.accountStatus == "deleted") receipt
            else null
        }
    }

    suspend fun verifyGoogleIdentity(
        deletionToken: String,
        idToken: String,
        verificationProof: String?,
    ): Result<GoogleVerification> {
        if (!isDeletionToken(deletionToken)) return Result.Failure("INVALID_DELETION_TOKEN")
        if (idToken.isBlank() || idToken.toByteArray(Charsets.UTF_8).size > MAX_GOOGLE_ID_TOKEN_BYTES) {
            return Result.Failure("INVALID_GOOGLE_TOKEN")
        }
        if (verificationProof != null && !isVerificationProof(verificationProof)) {
            return Result.Failure("INVALID_VERIFICATION_PROOF")
        }
        val body = JSONObject()
            .put("deletion_token", deletionToken)
            .put("id_token", idToken)
        // The optional proof is added only when present, after it has passed the same length check
        // applied to proofs returned by the server.
        verificationProof?.let { body.put("verification_proof", it) }
        return airPushRequest("POST", GOOGLE_IDENTITY_ROUTE, accessToken = null, body, acceptedStatus = 200) {
            // "verified" must be the boolean true; a missing value or the string "true" fails.
            if (it.opt("verified") != true) return@airPushRequest null
            val proof = it.nonBlankString("verification_proof")
            if (proof != null && isVerificationProof(proof)) GoogleVerification(proof)
            else null
        }
    }

    private suspend fun <T> airPushRequest(
        method: String,
        route: String,
        accessToken: String?,
        requestBody: JSONObject? = null,
        acceptedStatus: Int,
        decode: (JSONObject) -> T?,
    ): Result<T> = withContext(Dispatchers.IO) {
        if (origin != TEST_ORIGIN && origin != PROD_ORIGIN) {
            return@withContext Result.Failure("INVALID_ENVIRONMENT")
        }
        // A null token sends no Authorization header, while a malformed non-null token fails with
        // TOKEN_INVALID before connecting.
        if (accessToken != null && !isAccessToken(accessToken)) return@withContext Result.Failure("TOKEN_INVALID")
        val bodyBytes = requestBody?.toString()?.toByteArray(Charsets.UTF_8)
        if (bodyBytes != null && bodyBytes.size > MAX_REQUEST_BYTES) {
            return@withContext Result.Failure("REQUEST_TOO_LARGE")
        }
        // Declared outside the try so that finally disconnects it on every path, including returns
        // from inside stream?.use.
        var connection: HttpURLConnection? = null
        try {
            val request: HttpURLConnection
            val status: Int
            val retryAfterSeconds: Long?
            try {
                request = openConnection("$origin$route", method)
                connection = request
                request.setRequestProperty("Accept", JSON_CONTENT_TYPE)
                request.setRequestProperty(
                    "Accept-Language",
                    if (Locale.getDefault().language.equals("zh", ignoreCase = true)) "zh-CN" else "en-US",
                )
                accessToken?.let { request.setRequestProperty("Authorization", "Bearer $it") }
                if (bodyBytes != null) {
                    configureBody(request, bodyBytes.size, JSON_CONTENT_TYPE)
                    request.outputStream.use { it.write(bodyBytes) }
                }
                // Reading responseCode completes the exchange, and Retry-After is captured for
                // every status, not only errors.
                status = request.responseCode
                retryAfterSeconds = retryAfterSeconds(request)
            } catch (error: IOException) {
                // Timeouts, DNS failures, TLS failures, and offline states all converge
                // here. Log only the exception class.
                Log.w(TAG, "event=airpush_deletion_request_failed route=$route reason=${error.javaClass.simpleName}")
                return@withContext Result.Failure("NETWORK")
            }
            // contentLengthLong is -1 when unknown, so only declared oversize is caught here. For
            // example, 200000 > 131072 gives RESPONSE_TOO_LARGE.
            if (request.contentLengthLong > MAX_RESPONSE_BYTES) {
                return@withContext Result.Failure("RESPONSE_TOO_LARGE", status, retryAfterSeconds)
            }
            val body = try {
                // errorStream can be null, which leaves body null; that then fails below with
                // HTTP_<status> or INVALID_RESPONSE.
                val stream = if (status in 200..299) request.inputStream else request.errorStream
                stream?.use { input ->
                    val bytes = readResponse(input)
                        ?: return@withContext Result.Failure("RESPONSE_TOO_LARGE", status, retryAfterSeconds)
                    parseJson(bytes)
                }
            } catch (error: IOException) {
                Log.w(
                    TAG,
                    "event=airpush_deletion_response_failed route=$route status=$status reason=${error.javaClass.simpleName}",
                )
                return@withContext Result.Failure("NETWORK", status, retryAfterSeconds)
            }
            // With expected status 202, a 429 carrying code "RATE_LIMITED" gives that code; a 429
            // without a usable code gives HTTP_429; a 202 with success false and no code gives
            // INVALID_RESPONSE.
            if (status != acceptedStatus || body?.opt("success") != true) {
                val serverCode = body?.optJSONObject("error")?.opt("code")
                    ?.toString()?.takeIf { errorCodePattern.matches(it) }
                return@withContext Result.Failure(
                    serverCode ?: if (status == acceptedStatus) "INVALID_RESPONSE" else "HTTP_$status",
                    status,
                    retryAfterSeconds,
                )
            }
            // A missing "data" object is treated like a decoder rejection.
            val decoded = body?.optJSONObject("data")?.let(decode)
            if (decoded != null) Result.Success(decoded)
            else Result.Failure("INVALID_RESPONSE", status, retryAfterSeconds)
        } finally {
            connection?.disconnect()
        }
    }

    private fun openConnection(url: String, method: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = CONNECT_TIMEOUT_MILLIS
            readTimeout = READ_TIMEOUT_MILLIS
            // Do not follow redirects.
            instanceFollowRedirects = false
            useCaches = false
        }

    private fun configureBody(
        connection: HttpURLConnection,
        contentLength: Int,
        contentType: String,
    ) {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", contentType)
        // Fixed-length mode streams the body without buffering it, so the bytes written must match
        // contentLength exactly, as airPushRequest ensures.
        connection.setFixedLengthStreamingMode(contentLength)
    }

    /**
     * Only the delay-in-seconds form is parsed; an HTTP-date value or a negative number yields
     * null.
     */
    private fun retryAfterSeconds(connection: HttpURLConnection): Long? =
        connection.getHeaderField("Retry-After")?.trim()?.toLongOrNull()?.takeIf { it >= 0L }

    private fun isAccessToken(value: String): Boolean =
        value.startsWith(ACCESS_TOKEN_PREFIX) && value.length > ACCESS_TOKEN_PREFIX.length && value.all { it.code in 0x21..0x7e }

    private fun isDeletionToken(value: String): Boolean =
        value.startsWith(DELETION_TOKEN_PREFIX) && value.length > DELETION_TOKEN_PREFIX.length

    private fun isVerificationProof(value: String): Boolean =
        value.isNotBlank() && value.length <= MAX_VERIFICATION_PROOF_LENGTH

    private fun confirmationBody(deletionToken: String): JSONObject =
        JSONObject()
            .put("deletion_token", deletionToken)
            .put("confirmation", "DELETE")

    private fun receiptOf(response: JSONObject): Receipt? {
        // Any account_status other than "active" or "deleted" rejects the whole receipt, while the
        // three optional fields simply become null when absent or blank.
        val accountStatus = response.nonBlankString("account_status")
            ?.takeIf { it == "active" || it == "deleted" }
            ?: return null
        val cleanupStatus = response.nonBlankString("cleanup_status") ?: return null
        val state = response.nonBlankString("state") ?: return null
        return Receipt(
            accountStatus = accountStatus,
            cleanupStatus = cleanupStatus,
            state = state,
            deletionId = response.nonBlankString("deletion_id"),
            requestedAt = response.nonBlankString("requested_at"),
            completedAt = response.nonBlankString("completed_at"),
        )
    }

    private fun JSONObject.nonBlankString(key: String): String? =
        (opt(key) as? String)?.takeIf { it.isNotBlank() }

    private fun parseJson(bytes: ByteArray): JSONObject? =
        try {
            // A top-level array or malformed text throws JSONException and becomes null, which is
            // handled like a missing body.
            JSONObject(bytes.toString(Charsets.UTF_8))
        } catch (e: JSONException) {
            null
        }

    /**
     * Reads in 4096-byte chunks and gives up once the total would pass 131072. For example, after
     * 32 full chunks (131072 bytes), one more byte makes 131073 and returns null.
     */
    private fun readResponse(stream: InputStream): ByteArray? {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4_096)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) return output.toByteArray()
            if (output.size() + read > MAX_RESPONSE_BYTES) return null
            output.write(buffer, 0, read)
        }
    }
}
