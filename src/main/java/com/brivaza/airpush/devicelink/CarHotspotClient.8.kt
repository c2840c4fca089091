package com.brivaza.airpush.devicelink

import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLException
import org.json.JSONException
import org.json.JSONObject

internal class CarHotspotClient {
    private val stateLock = Any()
    private val healthRequests = HashSet<HealthRequest>()

    class TransferTlsException : IOException("tls_required")

    private class HealthRequest(
        val connection: HttpURLConnection,
    ) {
        val isClosed = AtomicBoolean(false)

        fun cancel() {
            // compareAndSet makes cancel idempotent: the watchdog and release() may both call it,
            // but disconnect runs at most once.
            if (!isClosed.compareAndSet(false, true)) return
            try { connection.disconnect() } catch (exception: Exception) { Log.w("AirPushHotspot", "event=wifi_health_close_failed reason=${exception.javaClass.simpleName}") }
        }
    }

    @Throws(TransferTlsException::class)
    internal fun ping(endpoint: TransferEndpoint, deadlineMillis: Long, isCancelled: () -> Boolean): Boolean {
        if (!isTransferCurrent(endpoint) || isCancelled()) return false

        var request: HealthRequest? = null
        var deadlineTask: ScheduledFuture<*>? = null
        // The probe is capped at 3 s from now; a caller deadline 10 s away still yields 3 s.
        val healthDeadline = minOf(deadlineMillis, SystemClock.elapsedRealtime() + 3000L)

        fun release() {
            deadlineTask?.cancel(false)
            request?.let { owned ->
                synchronized(stateLock) { healthRequests.remove(owned) }
                owned.cancel()
            }
        }

        try {
            val connection = openTransferConnection(endpoint, "/health")
            val owned = HealthRequest(connection)
            request = owned
            // Re-checked under stateLock after the connection opens, so the request is added only
            // while the transfer is still current and not cancelled.
            val registered = synchronized(stateLock) {
                isTransferCurrent(endpoint) && !isCancelled() && healthRequests.add(owned)
            }
            if (!registered) {
                release()
                return false
            }
            connection.requestMethod = "GET"
            connection.instanceFollowRedirects = false
            val remaining = healthDeadline - SystemClock.elapsedRealtime()
            if (remaining <= 0L) return false
            // At least 1 because a timeout of 0 means wait forever; remaining 400 ms gives 400,
            // remaining 5000 ms gives 1500.
            connection.connectTimeout = minOf(1500L, remaining).toInt().coerceAtLeast(1)
            connection.readTimeout = minOf(1500L, remaining).toInt().coerceAtLeast(1)
            // Watchdog that aborts the request as soon as the probe is no longer active.
            deadlineTask = HEALTH_DEADLINES.scheduleAtFixedRate(
                {
                    // Checked every 50 ms; disconnecting aborts a blocked connect or read.
                    if (
                        owned.isClosed.get() ||
                        isCancelled() ||
                        !isTransferCurrent(endpoint) ||
                        SystemClock.elapsedRealtime() >= healthDeadline
                    ) {
                        owned.cancel()
                    }
                },
                0L,
                50L,
                TimeUnit.MILLISECONDS,
            )
            fun isHealthActive(): Boolean =
                !owned.isClosed.get() &&
                    !isCancelled() &&
                    isTransferCurrent(endpoint) &&
                    SystemClock.elapsedRealtime() < healthDeadline
            val status = connection.responseCode
            // Re-checked because the watchdog may have disconnected during the blocking
            // responseCode call.
            if (!isHealthActive()) return false
            when (status) {
                HttpURLConnection.HTTP_NOT_FOUND,
                HttpURLConnection.HTTP_UNAUTHORIZED,
                HttpURLConnection.HTTP_FORBIDDEN,
                -> throw TransferTlsException()
            }
            if (status !in HttpURLConnection.HTTP_OK..299) return false
            val payload = try {
                JSONObject(readLimitedResponse(connection.inputStream, ::isHealthActive))
            } catch (exception: JSONException) {
                throw TransferTlsException()
            }
            val version = payload.opt("recv_tls_v")
            // The number may parse as Int or Long, so both forms of 1 are accepted.
            if (version != 1 && version != 1L) throw TransferTlsException()
            // Requires a real Boolean, since optBoolean would also accept the string "true".
            if (payload.opt("ok") !is Boolean) throw TransferTlsException()
            return isHealthActive() && payload.optBoolean("ok")
        } catch (exception: SSLException) {
            throw TransferTlsException()
        } catch (exception: TransferTlsException) {
            throw exception
        } catch (exception: Exception) {
            Log.w("AirPushHotspot", "event=wifi_health_failed reason=${exception.javaClass.simpleName}")
            return false
        } finally {
            release()
        }
    }

    companion object {
        private val HEALTH_DEADLINES = ScheduledThreadPoolExecutor(1)
    }
}
