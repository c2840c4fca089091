package com.brivaza.airpush.devicelink

import android.net.Network
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import com.brivaza.airpush.phone.PrivacyNetworkPolicy
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.URL
import java.util.HashSet
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class CarHotspotClient {

    private class HealthRequest(
        val connection: HttpURLConnection,
    ) {
        val isClosed = AtomicBoolean(false)

        fun cancel() {
            // Both the watchdog thread and release() can call this, so compareAndSet makes sure
            // disconnect runs only once.
            if (!isClosed.compareAndSet(false, true)) return
            try {
                connection.disconnect()
            } catch (exception: Exception) {
                Log.w(
                    "AirPushHotspot",
                    "event=wifi_health_close_failed reason=${exception.javaClass.simpleName}",
                )
            }
        }
    }


    private val stateLock = Any()
    @Volatile private var localIp: String? = null
    @Volatile private var network: Network? = null
    @Volatile private var baseUrl: String? = null
    @Volatile private var probedBaseUrl: String? = null
    private val healthRequests = HashSet<HealthRequest>()




    /**
     * Reads `/health` from [gateway] over the default network and records the gateway's base
     * URL when it answers `ok`. The gateway is validated to a private host literal, and
     * redirects are not followed.
     */
    fun probeDefaultNetwork(gateway: String): Boolean {
        val base = privateBaseForGateway(gateway) ?: return false
        var ready = false
        var connection: HttpURLConnection? = null
        try {
            val url = URL("$base/health")
            val candidate = url.openConnection() as HttpURLConnection
            connection = candidate
            candidate.requestMethod = "GET"
            // Redirects are not followed, so the request cannot leave the validated private host.
            candidate.instanceFollowRedirects = false
            candidate.connectTimeout = 1500
            candidate.readTimeout = 1500
            val status = candidate.responseCode
            if (status in 200..299) {
                val body = readLimitedResponse(candidate.inputStream).takeIf { it.isNotBlank() }
                if (body != null && JSONObject(body).optBoolean("ok", false)) {
                    ready = true
                }
            }
        } catch (exception: Exception) {
            // The gateway may not be an AirPush server or may not be reachable yet.
            Log.w("AirPushHotspot", "event=wifi_probe_failed reason=${exception.javaClass.simpleName}")
        } finally {
            connection?.disconnect()
        }
        // Learn which local LAN address routes to the hotspot peer.
        val phoneIp = if (ready) routeLocalIpv4(gateway) else null
        synchronized(stateLock) {
            // A failed probe clears the probed URL, but localIp keeps its last value unless a new
            // address was found.
            probedBaseUrl = if (ready) base else null
            if (phoneIp != null) localIp = phoneIp
        }
        return ready
    }

    /** The private IPv4 address this device would use to reach [gateway], or null. */
    private fun routeLocalIpv4(gateway: String): String? {
        return try {
            // Connecting a UDP socket sends no packet. It only picks the route, which reveals the
            // local address.
            DatagramSocket().use { socket ->
                socket.connect(InetAddress.getByName(gateway), 8098)
                (socket.localAddress as? Inet4Address)
                        ?.hostAddress
                        ?.takeIf { PrivacyNetworkPolicy.isPrivateIpv4Address(it) }
            }
        } catch (_: Throwable) {
            null
        }
    }

    fun localAddress(): String? = synchronized(stateLock) { localIp }

    /** The bound [Network], or null when none is bound. */
    fun boundNetwork(): Network? = synchronized(stateLock) { network }

    /** The private IPv4 host of the bound or probed endpoint, or null when there is none. */
    fun peerGateway(): String? {
        synchronized(stateLock) {
            // A bound base URL takes precedence over one learned by probing.
            val base = baseUrl ?: probedBaseUrl ?: return null
            return runCatching { Uri.parse(base).host }
                    .getOrNull()
                    ?.takeIf { PrivacyNetworkPolicy.isPrivateIpv4Address(it) }
        }
    }

    /**
     * Reads `/health` from the ready endpoint, over its [Network] when one is bound and over
     * the default network otherwise.
     */
    fun ping(): Boolean {
        val (boundNetwork, base) = readyEndpoint()
        if (base == null) return false
        var connection: HttpURLConnection? = null
        return try {
            val url = URL("$base/health")
            val candidate = (boundNetwork?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
            connection = candidate
            candidate.requestMethod = "GET"
            candidate.instanceFollowRedirects = false
            candidate.connectTimeout = 1500
            candidate.readTimeout = 1500
            val status = candidate.responseCode
            if (status !in 200..299) return false
            val body = readLimitedResponse(candidate.inputStream).takeIf { it.isNotBlank() } ?: return false
            JSONObject(body).optBoolean("ok", false)
        } catch (exception: Exception) {
            Log.w("AirPushHotspot", "event=wifi_health_failed reason=${exception.javaClass.simpleName}")
            false
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Reads `/health` from the ready route, bounded by [deadlineMillis] (elapsed realtime).
     * The request is cancelled once [isCancelled] returns true or the ready route changes.
     */
    internal fun ping(deadlineMillis: Long, isCancelled: () -> Boolean): Boolean {
        val startedAt = SystemClock.elapsedRealtime()
        if (startedAt >= deadlineMillis || isCancelled()) return false
        val route = readyRoute() ?: return false
        // The whole request is bounded to at most 3 s from the start.
        val absoluteDeadlineAt = minOf(deadlineMillis, startedAt + 3000L)
        val base = privateBaseForGateway(route.gateway) ?: return false
        var request: HealthRequest? = null
        var deadline: ScheduledFuture<*>? = null
        // Idempotent, because removing from the set, cancelling the future and cancelling the
        // request can each repeat harmlessly. The early returns and the finally block therefore
        // may all call it.
        fun release() {
            deadline?.cancel(false)
            val owned = request
            if (owned != null) {
                synchronized(stateLock) { healthRequests.remove(owned) }
                owned.cancel()
            }
        }
        return try {
            val url = URL("$base/health")
            val candidate = (route.network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
            val owned = HealthRequest(candidate)
            request = owned
            if (isCancelled()) return false
            // The request is added to healthRequests under stateLock only if the route is still
            // the one read at the start, so it is never registered against a route that has since
            // changed.
            val accepted = synchronized(stateLock) {
                if (readyRoute() == route) {
                    healthRequests.add(owned)
                    true
                } else {
                    false
                }
            }
            if (!accepted) return false
            candidate.requestMethod = "GET"
            candidate.instanceFollowRedirects = false
            val remainingAtStart = absoluteDeadlineAt - SystemClock.elapsedRealtime()
            if (remainingAtStart <= 0L) {
                release()
                return false
            }
            val connectTimeout = minOf(1500L, remainingAtStart)
            // A timeout of 0 means no timeout in HttpURLConnection, so the value is never allowed
            // below 1. For example, with 800 ms left both timeouts become 800, and with 5000 ms
            // left they become 1500.
            candidate.connectTimeout = connectTimeout.toInt().coerceAtLeast(1)
            candidate.readTimeout = connectTimeout.toInt().coerceAtLeast(1)
            fun requestRemainsAcceptable(): Boolean =
                    !owned.isClosed.get() && !isCancelled() &&
                            SystemClock.elapsedRealtime() < absoluteDeadlineAt && readyRoute() == route
            // A watchdog re-checks every 50 ms from time 0 and disconnects the connection once the
            // request is no longer acceptable, which unblocks a blocked connect or read. It is the
            // only bound on the whole request, because HttpURLConnection's timeouts apply to each
            // step separately.
            deadline = HEALTH_DEADLINES.scheduleAtFixedRate(
                    {
                        try {
                            // An exception escaping a fixed-rate task stops all later runs, so
                            // failures are caught and the request is closed instead.
                            if (!requestRemainsAcceptable()) owned.cancel()
                        } catch (exception: Exception) {
                            Log.w(
                                    "AirPushHotspot",
                                    "event=wifi_health_cancel_failed reason=${exception.javaClass.simpleName}",
                            )
                            owned.cancel()
                        }
                    },
                    0,
                    50L,
                    TimeUnit.MILLISECONDS,
            )
            // The first watchdog run may already have closed the request.
            if (!requestRemainsAcceptable()) {
                release()
                return false
            }
            val status = candidate.responseCode
            if (!requestRemainsAcceptable() || status !in 200..299) {
                release()
                return false
            }
            val body = readLimitedResponse(candidate.inputStream, ::requestRemainsAcceptable)
            // The body is judged only if the request is still acceptable after reading, since a
            // cancelled read may have returned a partial body.
            val healthy = requestRemainsAcceptable() &&
                    body.isNotBlank() && JSONObject(body).optBoolean("ok", false)
            release()
            healthy
        } catch (exception: Exception) {
            Log.w("AirPushHotspot", "event=wifi_health_failed reason=${exception.javaClass.simpleName}")
            release()
            false
        } finally {
            release()
        }
    }

    companion object {
        private val HEALTH_DEADLINES = ScheduledThreadPoolExecutor(1)
    }
}
