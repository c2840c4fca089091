package com.brivaza.airpush.devicelink

import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class CarHotspotClient {

    /**
     * A ready route groups one transport with its gateway, local address and
     * credentials for a single generation.
     */
    data class ReadyRoute(
        val generation: Int,
        val network: Network?,
        val gateway: String,
        val localAddress: String,
        val ssid: String?,
        val controlToken: String?
    ) {
        override fun toString(): String {
            // Reports only whether the network and token are present, so gateway, addresses, SSID
            // and token never reach logs.
            return "ReadyRoute(generation=$generation, hasNetwork=${network != null}, hasAuthorization=${controlToken != null})"
        }
    }

    class TransferTlsException : IOException("tls_required")

    /** Route and endpoint data for transfers, with a check whether its owner is still current. */
    class TransferEndpoint(
        val route: ReadyRoute,
        val baseUrl: String,
        val fingerprint: String,
        val controlToken: String,
        val isOwnerCurrent: () -> Boolean
    )

    private data class ConnectionRequest(
        val targetIdentity: String,
        val ownerGeneration: Long,
        val ssid: String,
        val passphrase: String,
        val gateway: String?,
        val bssid: String?,
        val castBase: String?,
        val fingerprint: String?,
        val controlToken: String?,
        val shouldReuseOnly: Boolean
    )

    private class HealthRequest(val connection: HttpURLConnection) {
        val isClosed = AtomicBoolean(false)

        fun cancel() {
            // Only the first caller disconnects, so repeated or concurrent cancels are harmless.
            if (!isClosed.compareAndSet(false, true)) return
            try {
                connection.disconnect()
            } catch (exception: Exception) {
                Log.w("AirPushHotspot", "event=wifi_health_close_failed reason=${exception.javaClass.simpleName}")
            }
        }
    }

    private data class NetworkObservation(
        val revision: Long,
        val capabilities: NetworkCapabilities?,
        val properties: LinkProperties?
    )

    private enum class NetworkStage {
        EXISTING,
        REUSE_ONLY,
        SCANNING,
        SPECIFIER
    }

    private data class RouteCandidate(
        val observationRevision: Long,
        val address: String,
        val gateway: String,
        val endpoint: String
    )

    private class TransferRequest(
        val connection: HttpURLConnection,
        private val input: InputStream?,
        private val operation: String,
        private val onInactive: (TransferRequest) -> Unit
    ) {
        val isClosed = AtomicBoolean(false)
        private val hasClosedResources = AtomicBoolean(false)
        private val deadlineLock = Any()
        private var deadlineTask: ScheduledFuture<*>? = null
        private var lastProgressMillis = 0L

        fun startDeadline() {
            synchronized(deadlineLock) {
                // Ignored after close or when a deadline is already pending.
                if (isClosed.get() || deadlineTask != null) return
                lastProgressMillis = SystemClock.elapsedRealtime()
                scheduleDeadlineLocked(30_000L)
            }
        }

        /** Marks the transfer as active, pushing back the idle deadline. */
        fun recordProgress() {
            synchronized(deadlineLock) {
                if (!isClosed.get()) lastProgressMillis = SystemClock.elapsedRealtime()
            }
        }

        /** Reschedules for the remaining idle time, or closes once 30 s have passed without progress. */
        private fun scheduleDeadlineLocked(delayMillis: Long) {
            deadlineTask = HEALTH_DEADLINES.schedule(Runnable {
                val shouldClose = synchronized(deadlineLock) {
                    deadlineTask = null
                    if (isClosed.get()) return@synchronized false
                    // Worked example: progress at 20 s into a 30 s window means the check at 30 s
                    // finds 10 s left and reschedules for 10 s, so only one task is ever pending.
                    val remaining = 30_000L -
                        (SystemClock.elapsedRealtime() - lastProgressMillis)
                    if (remaining > 0L) {
                        scheduleDeadlineLocked(remaining)
                        return@synchronized false
                    }
                    // Returns true only for the path that performs the close, so onInactive runs
                    // at most once and never after cancel.
                    isClosed.compareAndSet(false, true)
                }
                // The callback runs after deadlineLock is released, so it can call cancel or
                // closeResources without nesting inside this lock.
                if (shouldClose) {
                    Log.w("AirPushHotspot", "event=wifi_transfer_idle_timeout operation=$operation")
                    onInactive(this)
                }
            }, delayMillis, TimeUnit.MILLISECONDS)
        }

        fun cancel() {
            val task = synchronized(deadlineLock) {
                // Setting isClosed under the lock stops a running deadline from rescheduling, and
                // cancel(false) leaves an already running check uninterrupted.
                isClosed.set(true)
                deadlineTask.also { deadlineTask = null }
            }
            task?.cancel(false)
            closeResources()
        }

        fun closeResources() {
            // Runs once, whichever of cancel or an idle callback gets here first; the input is
            // still closed if disconnect throws.
            if (!hasClosedResources.compareAndSet(false, true)) return
            runCatching { connection.disconnect() }.onFailure {
                Log.w("AirPushHotspot", "event=wifi_transfer_close_failed operation=$operation resource=connection reason=${it.javaClass.simpleName}")
            }
            runCatching { input?.close() }.onFailure {
                Log.w("AirPushHotspot", "event=wifi_transfer_close_failed operation=$operation resource=input reason=${it.javaClass.simpleName}")
            }
        }
    }

    companion object {
        /**
         * One daemon thread, so pending deadlines never keep the process alive and all checks run
         * one at a time.
         */
        private val HEALTH_DEADLINES = ScheduledThreadPoolExecutor(1, ThreadFactory { runnable ->
            Thread(runnable, "airpush-wifi-deadline").apply { isDaemon = true }
        }).apply {
            // Cancelled deadlines leave the queue at once instead of waiting out their delay.
            removeOnCancelPolicy = true
        }
    }

    @Volatile
    private var baseUrl: String? = null

    private var generation = 0

    @Volatile
    private var network: Network? = null

    private var observationRevision = 0L
}
