package com.brivaza.airpush.devicelink

import android.content.BroadcastReceiver
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import com.brivaza.airpush.core.model.HighSpeedConnectionState
import com.brivaza.airpush.devicelink.cast.CastTls
import com.brivaza.airpush.phone.PrivacyNetworkPolicy
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class CarHotspotClient(
    private val context: Context,
    private val onStatus: (String) -> Unit,
    private val onPhase: (Long, HighSpeedConnectionState) -> Unit,
    private val onUnavailable: (Long) -> Unit,
    private val mainHandler: Handler
) {
    private class HealthRequest(val connection: HttpURLConnection) {
        val isClosed = AtomicBoolean(false)

        fun cancel() {
            // Both the deadline task and `finally` call this. The compare-and-set makes
            // `disconnect` run once.
            if (!isClosed.compareAndSet(false, true)) {
                return
            }
            try {
                connection.disconnect()
            } catch (error: Exception) {
                Log.w("AirPushHotspot", "event=wifi_health_close_failed reason=${error::class.java.simpleName}")
            }
        }
    }

    @Volatile private var network: Network? = null
    @Volatile private var baseUrl: String? = null
    @Volatile private var localIp: String? = null
    @Volatile private var probedBaseUrl: String? = null
    @Volatile private var targetSsid: String? = null
    private var generation = 0
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var wifiStateReceiver: BroadcastReceiver? = null
    private val pendingRouteAddresses = HashMap<Network, String>()
    private val networkObservations = HashMap<Network, NetworkObservation>()
    private val stateLock = Any()
    private val healthRequests = HashSet<HealthRequest>()
    private var activeRequest: ConnectionRequest? = null
    private var isRequestOwnerValid: (() -> Boolean)? = null
    private var connectionTimeout: Runnable? = null
    private var directControlToken: String? = null
    private var connectionDeadlineMillis = 0L
    private var existingRouteDeadlineMillis = 0L
    private var hasEstablishedRoute = false
    private var isRouteRevalidating = false
    private var readyPublication: Any? = null

    private fun verifyRouteHealth(
        candidate: Network,
        request: ConnectionRequest,
        requestGeneration: Int,
        sourceStage: NetworkStage,
        verificationDeadlineMillis: Long,
        isEstablishedRevalidation: Boolean,
        castBase: String,
        fingerprint: String?,
        controlToken: String?
    ): Boolean {
        val connectionDeadline = if (isEstablishedRevalidation) {
            Long.MAX_VALUE
        } else {
            synchronized(stateLock) {
                if (sourceStage == NetworkStage.EXISTING) {
                    minOf(connectionDeadlineMillis, existingRouteDeadlineMillis)
                } else {
                    connectionDeadlineMillis
                }
            }
        }
        // The probe deadline is the earliest of the caller's deadline, the connection deadline and
        // three seconds from now. For example, with 10 s of connection time left and a 1.5 s
        // verification deadline, the probe gets 1.5 s. Established revalidation ignores the
        // connection deadline.
        val deadline = minOf(
            verificationDeadlineMillis,
            minOf(connectionDeadline, SystemClock.elapsedRealtime() + 3_000L)
        )
        var health: HealthRequest? = null
        var deadlineTask: ScheduledFuture<*>? = null

        // 检查请求未关闭、目标网路与请求仍有效，且验证 deadline 未过。
        fun isActive(current: HealthRequest): Boolean =
            !current.isClosed.get() &&
                isRouteValidationCurrent(
                    candidate = candidate,
                    request = request,
                    requestGeneration = requestGeneration,
                    sourceStage = sourceStage,
                    isEstablishedRevalidation = isEstablishedRevalidation
                ) &&
                SystemClock.elapsedRealtime() < deadline

        return try {
            val path = if (fingerprint == null) "/health" else "/cast/v1/state"
            val connection = candidate.openConnection(URL("$castBase$path")) as HttpURLConnection
            val context = HealthRequest(connection)
            health = context
            // Registering under the lock lets other paths find and cancel this probe. A stale
            // candidate is rejected before any traffic is sent, and `finally` still unregisters
            // it.
            val accepted = synchronized(stateLock) {
                isRouteValidationCurrent(
                    candidate = candidate,
                    request = request,
                    requestGeneration = requestGeneration,
                    sourceStage = sourceStage,
                    isEstablishedRevalidation = isEstablishedRevalidation
                ) && healthRequests.add(context)
            }
            if (!accepted) return false
            if (fingerprint != null) {
                val secureConnection = connection as? HttpsURLConnection ?: return false
                // The bearer token is sent only if it is exactly 64 lowercase hex characters.
                // Anything else fails the probe before the pinned TLS setup.
                if (controlToken?.matches(Regex("[0-9a-f]{64}")) != true) return false
                CastTls.applyPinnedHttps(secureConnection, fingerprint)
                secureConnection.setRequestProperty("Authorization", "Bearer $controlToken")
            }
            connection.requestMethod = "GET"
            // A redirect could move the probe off the pinned cast base, so it is treated as a
            // non-2xx failure.
            connection.instanceFollowRedirects = false
            val remaining = deadline - SystemClock.elapsedRealtime()
            if (remaining <= 0) return false
            // A timeout of 0 means no timeout for `HttpURLConnection`, so at least 1 ms is kept.
            connection.connectTimeout = remaining.toInt().coerceAtLeast(1)
            connection.readTimeout = remaining.toInt().coerceAtLeast(1)
            // `responseCode` and the body read block, so this task checks every 50 ms and
            // disconnects once the route stops being current or the deadline passes.
            deadlineTask = HEALTH_DEADLINES.scheduleAtFixedRate({
                if (!isActive(context)) context.cancel()
            }, 0, 50, TimeUnit.MILLISECONDS)
            if (!isActive(context) || connection.responseCode !in 200..299) return false
            val body = readLimitedResponse(connection.inputStream) {
                isActive(context)
            }
            isActive(context) &&
                if (fingerprint == null) JSONObject(body).optBoolean("ok", false) else JSONObject(body).has("state")
        } catch (error: Exception) {
            Log.w(
                "AirPushHotspot",
                "event=wifi_route_tls_failed generation=$requestGeneration error=${error::class.java.simpleName}"
            )
            false
        } finally {
            // Teardown runs on every exit path, including an early `return false` after
            // registration.
            deadlineTask?.cancel(false)
            health?.let { current ->
                synchronized(stateLock) { healthRequests.remove(current) }
                current.cancel()
            }
        }
    }

    private fun validBssid(raw: String?): String? {
        val value = raw.orEmpty().lowercase()
        if (!value.matches(Regex("(?:[0-9a-f]{2}:){5}[0-9a-f]{2}"))) return null
        // unspecified/randomized 值一律视为未知。
        if (value == "00:00:00:00:00:00" || value == "02:00:00:00:00:00") return null
        // A set low bit in the first octet marks a group address, such as `01:...`, which cannot
        // identify a single access point.
        if (value.substring(0, 2).toInt(16) and 1 != 0) return null
        return value
    }

    // 檢查目前連線的 SSID 是否就是目標 hotspot。
    @Suppress("DEPRECATION")
    private fun matchesTargetSsid(wm: WifiManager): Boolean {
        val expected = synchronized(stateLock) { targetSsid } ?: return false
        // The platform reports SSIDs in quotes. With no target set, nothing matches.
        val current = wm.connectionInfo?.ssid?.removeSurrounding("\"").orEmpty()
        return current == expected
    }

    // 以舊版 WifiConfiguration API 新增或更新設定並連上目標 hotspot。
    @Suppress("DEPRECATION")
    private fun connectViaLegacyWifiConfig(wm: WifiManager, ssid: String, passphrase: String): Boolean {
        // `WifiConfiguration` expects the SSID and passphrase in double quotes. A blank passphrase
        // configures an open network.
        val quoted = "\"$ssid\""
        val config = WifiConfiguration().apply {
            SSID = quoted
            if (passphrase.isNotBlank()) {
                preSharedKey = "\"$passphrase\""
                allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
            } else {
                allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            }
            status = WifiConfiguration.Status.ENABLED
        }
        val existingId = wm.configuredNetworks?.firstOrNull { it.SSID == quoted }?.networkId
        // An existing entry with the same SSID is updated in place instead of adding a duplicate.
        // A negative id from `addNetwork` or `updateNetwork` means failure.
        val netId = if (existingId != null && existingId >= 0) {
            config.networkId = existingId
            wm.updateNetwork(config)
            existingId
        } else {
            wm.addNetwork(config)
        }
        if (netId < 0) {
            Log.w("AirPushHotspot", "event=wifi_add_network_failed ssid=$ssid")
            return false
        }
        // Disconnecting first and then enabling the network with `disableOthers` steers the
        // reconnect toward the hotspot.
        wm.disconnect()
        val enabled = wm.enableNetwork(netId, true)
        wm.reconnect()
        Log.i("AirPushHotspot", "event=wifi_system_connect ssid=$ssid netId=$netId enabled=$enabled")
        return enabled
    }

    // 改用给定网关的直连路由，并清除进行中的 Wi-Fi 请求。
    fun useDirectRoute(gateway: String, localIp: String?, ownerGeneration: Long, ssid: String?, controlToken: String?) {
        val base = privateBaseForGateway(gateway)
        // A gateway without a private base reports the owner generation as unavailable, and no
        // state changes.
        if (base == null) {
            Log.w("AirPushHotspot", "event=wifi_direct_gateway_rejected")
            onStatus(context.getString(R.string.privacy_wifi_invalid_gateway))
            onUnavailable(ownerGeneration)
            return
        }
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val oldCallback: ConnectivityManager.NetworkCallback?
        synchronized(stateLock) {
            connectionTimeout?.let(mainHandler::removeCallbacks)
            connectionTimeout = null
            wifiStateReceiver?.let(::releaseWifiReceiver)
            activeRequest = null
            isRequestOwnerValid = null
            hasEstablishedRoute = false
            isRouteRevalidating = false
            pendingRouteAddresses.clear()
            networkObservations.clear()
            readyPublication = null
            // Bumping the generation makes in-flight route validations fail their currency check.
            generation += 1
            oldCallback = callback
            callback = null
            network = null
            baseUrl = null
            probedBaseUrl = base
            targetSsid = ssid
            directControlToken = controlToken
            // A local IP is kept only if it is a private IPv4 address. Otherwise it becomes null.
            this.localIp = localIp?.takeIf { PrivacyNetworkPolicy.isPrivateIpv4Address(it) }
        }
        // The old callback is released outside `stateLock`.
        oldCallback?.let { releaseNetworkCallback(manager, it) }
        onPhase(ownerGeneration, HighSpeedConnectionState.CONNECTED)
        onStatus(context.getString(R.string.privacy_wifi_high_speed_ready))
    }

    private enum class NetworkStage { EXISTING, REUSE_ONLY, SCANNING, SPECIFIER }

    private companion object {
        /**
         * A single daemon thread runs all probe deadline tasks. `removeOnCancelPolicy` drops
         * cancelled 50 ms tasks from the queue right away.
         */
        val HEALTH_DEADLINES: ScheduledThreadPoolExecutor =
            ScheduledThreadPoolExecutor(1, ThreadFactory { runnable ->
                Thread(runnable, "AirPush-CastHealthDeadline").apply { isDaemon = true }
            }).also { it.removeOnCancelPolicy = true }
    }
}
