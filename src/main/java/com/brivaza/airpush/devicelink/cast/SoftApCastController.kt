/*
 * Sends playback commands to a cast receiver over HTTPS against whichever control binding is
 * currently active. bind stores the network, base URL, certificate fingerprint, bearer token and
 * owner check, and clear or a later rebind closes it. Each command copies the active binding under
 * bindingLock and registers its connection in that binding's set. It rechecks the binding between
 * steps, so closing a binding disconnects its in-flight requests and drops late replies.
 * stopForConnectionChange detaches the binding before sending one last deadline-bounded stop
 * through a private copy.
 */
package com.brivaza.airpush.devicelink.cast

import android.net.Network
import android.os.SystemClock
import android.util.Log
import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class SoftApCastController {
    /**
     * Built only by state(); missing JSON keys fall back to "idle", false, 0 and null.
     */
    data class PlaybackState(
        val state: String,
        val playing: Boolean,
        val positionMs: Long,
        val durationMs: Long,
        val title: String?,
        val error: String?,
    )

    /**
     * isClosed flips once from false to true in closeBinding; connections holds open requests and
     * is read and written only under bindingLock.
     */
    private class ControlBinding(
        val network: Network?,
        val baseUrl: String,
        val fingerprint: String,
        val controlToken: String,
        val isOwnerCurrent: () -> Boolean,
        val isClosed: AtomicBoolean = AtomicBoolean(false),
        val connections: HashSet<HttpURLConnection> = HashSet(),
    )

    /**
     * Guards activeBinding and every binding's connections set.
     */
    private val bindingLock = Object()
    private var activeBinding: ControlBinding? = null

    fun bind(
        network: Network?,
        baseUrl: String,
        fingerprintSha256: String,
        controlToken: String,
        isOwnerCurrent: () -> Boolean,
    ) {
        require(baseUrl.startsWith("https://", ignoreCase = true)) { "cast_base_must_be_https" }
        require(fingerprintSha256.matches(Regex("[0-9a-fA-F]{64}"))) { "cast_fp_required" }
        // The token must already be lowercase hex, while the fingerprint may be mixed case because
        // it is lowercased below.
        require(controlToken.matches(Regex("[0-9a-f]{64}"))) { "control_authorization_required" }
        require(isOwnerCurrent()) { "cast_owner_expired" }
        val normalized = baseUrl.trimEnd('/')
        val fingerprint = fingerprintSha256.lowercase(Locale.ROOT)
        val previous =
            synchronized(bindingLock) {
                val current = activeBinding
                // Only the fields are compared, not the owner lambda, so a reused binding keeps
                // its original isOwnerCurrent.
                val currentUsable = current?.let{!it.isClosed.get() &&
                    it.network == network &&
                    it.baseUrl == normalized &&
                    it.fingerprint == fingerprint &&
                    it.controlToken == controlToken &&
                    it.isOwnerCurrent()} == true
                // Returns from bind itself, skipping the swap, the close and the log.
                if (currentUsable) return
                val next =
                    ControlBinding(
                        network = network,
                        baseUrl = normalized,
                        fingerprint = fingerprint,
                        controlToken = controlToken,
                        isOwnerCurrent = isOwnerCurrent,
                    )
                activeBinding = next
                current
            }
        // The old binding is closed outside the lock so that disconnecting its connections does
        // not hold bindingLock.
        previous?.let(::closeBinding)
        Log.i(TAG, "event=cast_control_bound hasNetwork=${network != null}")
    }

    fun clear() {
        val previous = synchronized(bindingLock) { activeBinding.also { activeBinding = null } }
        previous?.let(::closeBinding)
    }

    /** Closes the active binding first, then sends one stop request bounded by the deadline. */
    fun stopForConnectionChange(deadlineElapsedMillis: Long): Boolean {
        // Detaching and closing first aborts any request still running on the old binding; returns
        // false when nothing was bound.
        val previous = synchronized(bindingLock) { activeBinding.also { activeBinding = null } }
            ?: return false
        closeBinding(previous)
        if (SystemClock.elapsedRealtime() >= deadlineElapsedMillis) return false
        // A fresh copy with an always-true owner check lets the stop go out even after the owner
        // has expired or the original was closed.
        val stopBinding = ControlBinding(
            network = previous.network,
            baseUrl = previous.baseUrl,
            fingerprint = previous.fingerprint,
            controlToken = previous.controlToken,
            isOwnerCurrent = { true },
        )
        // For example, a deadline of 5000 with a clock of 4200 gives an 800 ms watchdog.
        val watchdogDelay =
            (deadlineElapsedMillis - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
        if (watchdogDelay == 0L) return false
        // The watchdog closes stopBinding, which disconnects the stop request if it is still
        // blocked on connect or read when the deadline hits.
        val watchdog = REQUEST_DEADLINES.schedule(
            { closeBinding(stopBinding) },
            watchdogDelay,
            TimeUnit.MILLISECONDS,
        )
        return try {
            request("POST", "/cast/v1/stop", body = null, stopBinding, deadlineElapsedMillis)
                ?.optBoolean("ok", false) == true
        } finally {
            // Cancel does not interrupt, and removeOnCancelPolicy drops the queued task at once.
            watchdog.cancel(false)
            closeBinding(stopBinding)
        }
    }

    fun load(
        uri: String,
        title: String,
        kind: String,
        mimeType: kotlin.String?,
        tlsFp: String? = null,
    ): Boolean =
        post(
            "/cast/v1/load",
            JSONObject()
                .put("uri", uri)
                .put("title", title)
                .put("kind", kind)
                .apply {
                    // Blank or null optional fields are left out of the body instead of being sent
                    // empty.
                    if (!mimeType.isNullOrBlank()) put("mime", mimeType)
                    if (!tlsFp.isNullOrBlank()) put("tls_fp", tlsFp)
                },
        )

    fun play(): Boolean = post("/cast/v1/play", null)

    fun pause(): Boolean = post("/cast/v1/pause", null)

    fun stop(): Boolean = post("/cast/v1/stop", null)

    fun seek(positionMs: Long): Boolean =
        post("/cast/v1/seek", JSONObject().put("positionMs", positionMs.coerceAtLeast(0L)))

    fun state(): PlaybackState? {
        val json = get("/cast/v1/state") ?: return null
        return PlaybackState(
            state = json.optString("state", "idle"),
            playing = json.optBoolean("playing", false),
            positionMs = json.optLong("positionMs", 0L),
            durationMs = json.optLong("durationMs", 0L),
            title = json.optString("title").takeIf { it.isNotBlank() && it != "null" },
            error = json.optString("error").takeIf { it.isNotBlank() && it != "null" },
        )
    }

    private fun post(path: String,
        body: JSONObject?,
    ): kotlin.Boolean {
        // Long.MAX_VALUE as the deadline leaves TIMEOUT_MS as the only bound; no binding means
        // false without a request.
        val binding = synchronized(bindingLock) { activeBinding } ?: return false
        val ok = request("POST", path, body?.toString(), binding, Long.MAX_VALUE)?.optBoolean("ok", false) == true
        if (!ok) Log.w(TAG, "event=cast_control_post_failed operation=$path")
        return ok
    }

    private fun get(path: String): JSONObject? {
        val binding = synchronized(bindingLock) { activeBinding } ?: return null
        return request("GET", path, body = null, binding, Long.MAX_VALUE)
    }

    /**
     * Returns parsed JSON for a 2xx reply, or null on a missing or closed binding, expired owner,
     * passed deadline, non-HTTPS connection, non-2xx status or any exception.
     */
    private fun request(method: String,
        path: String,
        body: kotlin.String?,
        binding: ControlBinding,
        deadlineElapsedMillis: Long,
    ): JSONObject? {
        if (!isBindingCurrent(binding) || SystemClock.elapsedRealtime() >= deadlineElapsedMillis) return null
        var connection: HttpURLConnection? = null
        try {
            val url = URL(binding.baseUrl + path)
            connection =
                (binding.network?.openConnection(url) ?: url.openConnection())
                    as HttpURLConnection
            // The check and the add share the lock with closeBinding's copy-and-clear. Either the
            // close sees this connection and disconnects it, or this code sees isClosed and stops.
            val registered =
                synchronized(bindingLock) {
                    if (!isBindingCurrent(binding)) false else binding.connections.add(connection)
                }
            // Early returns still reach the finally block, which disconnects the connection.
            if (!registered) return null
            val https = connection as? HttpsURLConnection
            if (https == null) {
                Log.w(TAG, "event=cast_control_rejected reason=non_https")
                return null
            }
            CastTls.applyPinnedHttps(https, binding.fingerprint)
            // With a Long.MAX_VALUE deadline this is capped at 12000. For a stop with 800 ms left,
            // it is 800.
            val timeout =
                (deadlineElapsedMillis - SystemClock.elapsedRealtime())
                    .coerceAtMost(TIMEOUT_MS.toLong())
            if (timeout <= 0L) return null
            // A timeout of 0 would mean no limit for HttpURLConnection, so at least 1 ms is used.
            connection.connectTimeout = timeout.toInt().coerceAtLeast(1)
            connection.readTimeout = timeout.toInt().coerceAtLeast(1)
            connection.requestMethod = method
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer " + binding.controlToken)
            if (!isBindingCurrent(binding)) return null
            if (method == "POST") {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                val bytes = (body ?: "{}").toByteArray(Charsets.UTF_8)
                // The byte length is known before writing, so the body is streamed with a fixed
                // length instead of being buffered.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use {
                    if (isBindingCurrent(binding)) it.write(bytes)
                }
            }
            if (!isBindingCurrent(binding)) return null
            val code = connection.responseCode
            val text =
                (if (code in 200..299) connection.inputStream else connection.errorStream)
                    ?.use { String(BufferedInputStream(it).readBytes(), Charsets.UTF_8) }
                    .orEmpty()
            // Responses that arrive after the binding closed or the deadline passed are dropped.
            if (!isBindingCurrent(binding) || SystemClock.elapsedRealtime() >= deadlineElapsedMillis) return null
            return if (code in 200..299) {
                // An empty 2xx body counts as success; non-JSON text throws JSONException, which
                // the catch turns into null.
                if (text.isBlank()) JSONObject().put("ok", true) else JSONObject(text)
            } else {
                Log.w(TAG, "event=cast_control_http_failed operation=$path status=$code")
                null
            }
        } catch (error: Exception) {
            Log.w(
                TAG,
                "event=cast_control_request_failed operation=$path error=${
                    error::class.java.simpleName
                }",
            )
            return null
        } finally {
            try {
                // The connection is unregistered before it is disconnected, so a later
                // closeBinding will not disconnect it again.
                connection?.let { owned ->
                    synchronized(bindingLock) { binding.connections.remove(owned) }
                    owned.disconnect()
                }
            } catch (error: Throwable) {
                Log.w(
                    TAG,
                    "event=cast_control_close_failed error=${error::class.java.simpleName}",
                )
            }
        }
    }

    private fun isBindingCurrent(binding: ControlBinding): Boolean =
        !binding.isClosed.get() && binding.isOwnerCurrent()

    private fun closeBinding(binding: ControlBinding) {
        // compareAndSet lets only the first caller run the cleanup, so the watchdog and the
        // finally in stopForConnectionChange can both call this.
        if (!binding.isClosed.compareAndSet(false, true)) return
        val owned = synchronized(bindingLock) {
            ArrayList(binding.connections).also { binding.connections.clear() }
        }
        owned.forEach { connection ->
            try {
                connection.disconnect()
            } catch (error: Throwable) {
                Log.w(
                    TAG,
                    "event=cast_control_close_failed error=${error::class.java.simpleName}",
                )
            }
        }
    }

    companion object {
        private const val TAG = "SoftApCastCtrl"
        private const val TIMEOUT_MS = 12_000
        /**
         * One daemon thread serves every controller's watchdogs and exits after 30 seconds idle,
         * since core threads may time out.
         */
        private val REQUEST_DEADLINES =
            ScheduledThreadPoolExecutor(1) { task ->
                Thread(task, "airpush-cast-deadline").apply { isDaemon = true }
            }.apply {
                removeOnCancelPolicy = true
                setKeepAliveTime(30L, TimeUnit.SECONDS)
                allowCoreThreadTimeOut(true)
            }
    }
}
