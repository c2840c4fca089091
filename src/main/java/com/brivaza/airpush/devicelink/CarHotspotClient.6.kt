package com.brivaza.airpush.devicelink

import android.content.BroadcastReceiver
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import com.brivaza.airpush.phone.PrivacyNetworkPolicy
import java.net.HttpURLConnection
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class CarHotspotClient(
    private val context: Context,
    private val routeCheckScope: CoroutineScope,
    private val mainHandler: Handler,
) {
    private enum class NetworkStage { EXISTING, REUSE_ONLY, SCANNING, SPECIFIER }
    private class HealthRequest(val connection: HttpURLConnection) {
        val isClosed = AtomicBoolean(false)

        fun cancel() {
            // Only the first caller disconnects; later calls and concurrent calls return at once.
            if (!isClosed.compareAndSet(false, true)) return
            try {
                connection.disconnect()
            } catch (exception: Exception) {
                Log.w("AirPushHotspot", "event=wifi_health_close_failed reason=${exception.javaClass.simpleName}")
            }
        }
    }

    private val lock = Any()
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var wifiStateReceiver: BroadcastReceiver? = null
    /**
     * Bumped by close(); work that captured an older value compares it to this and stops.
     */
    private var generation = 0
    private var readyPublication: Any? = null
    @Volatile
    private var network: Network? = null
    @Volatile
    private var baseUrl: String? = null
    @Volatile
    private var probedBaseUrl: String? = null
    @Volatile
    private var targetSsid: String? = null
    @Volatile
    private var localIp: String? = null
    @Volatile
    private var specifierSession = false
    private var hasStartedNetworkRequest = false
    private var connectionTimeout: Runnable? = null
    private var directControlToken: String? = null
    private var activeRequest: ConnectionRequest? = null
    private var isRequestOwnerValid: (() -> Boolean)? = null
    private var hasEstablishedRoute = false
    private var isRouteRevalidating = false
    private val routeChecks = HashMap<Network, Job>()
    private val pendingRouteAddresses = HashMap<Network, String>()
    private var networkPreparation: Job? = null
    private var existingNetworkCallback: ConnectivityManager.NetworkCallback? = null
    private var existingRouteDeadlineMillis = 0L
    private var existingRouteResult: CompletableDeferred<Boolean>? = null
    private var scanReceiver: BroadcastReceiver? = null
    private var scanTimeout: Runnable? = null
    private var networkStage: NetworkStage? = null
    private val networkObservations = HashMap<Network, NetworkObservation>()
    private val healthRequests = HashSet<HealthRequest>()
    private val uploadRequests = HashSet<TransferRequest>()
    private val textRequests = HashSet<TransferRequest>()

    fun close() {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callbackToRelease: ConnectivityManager.NetworkCallback?
        val existingCallbackToRelease: ConnectivityManager.NetworkCallback?
        val healthRequestsToCancel: List<HealthRequest>
        val pendingChecks: List<Job>
        val preparation: Job?
        val transfersToCancel: List<TransferRequest>
        // Snapshot and reset everything under the lock, then release callbacks and cancel work
        // after it, so that the canceled code can take `lock` itself.
        synchronized(lock) {
            healthRequestsToCancel = healthRequests.toList()
            healthRequests.clear()
            pendingChecks = routeChecks.values.toList()
            routeChecks.clear()
            preparation = networkPreparation
            networkPreparation = null
            existingRouteResult?.cancel(); existingRouteResult = null
            existingRouteDeadlineMillis = 0L
            existingCallbackToRelease = existingNetworkCallback; existingNetworkCallback = null
            scanTimeout?.let(mainHandler::removeCallbacks); scanTimeout = null
            scanReceiver?.let(::releaseScan)
            transfersToCancel = uploadRequests.toList() + textRequests.toList()
            uploadRequests.clear()
            textRequests.clear()
            generation += 1
            val oldCallback = callback
            callback = null
            callbackToRelease = oldCallback
            network = null; baseUrl = null; probedBaseUrl = null; targetSsid = null; localIp = null
            specifierSession = false; activeRequest = null; directControlToken = null
            isRequestOwnerValid = null
            hasEstablishedRoute = false; isRouteRevalidating = false
            pendingRouteAddresses.clear()
            networkObservations.clear()
            readyPublication = null
            hasStartedNetworkRequest = false
            connectionTimeout?.let(mainHandler::removeCallbacks)
            connectionTimeout = null
            wifiStateReceiver?.let(::releaseWifiReceiver)
        }
        callbackToRelease?.let { releaseNetworkCallback(connectivityManager, it) }
        existingCallbackToRelease?.let { releaseNetworkCallback(connectivityManager, it) }
        pendingChecks.forEach { it.cancel() }
        preparation?.cancel()
        // Disconnects run on the shared single-thread executor rather than on the caller's thread,
        // one at a time.
        healthRequestsToCancel.forEach { healthRequest ->
            healthCloseDeadlines.execute {
                healthRequest.cancel()
            }
        }
        // Each transfer is canceled in its own coroutine, so close() does not wait for any of
        // them.
        transfersToCancel.forEach { request ->
            routeCheckScope.launch { request.cancel() }
        }
    }

    /**
     * Returns null while revalidating, without a local IP, or unless the gateway host is a private
     * IPv4 address.
     */
    internal fun readyRoute(): ReadyRoute? = synchronized(lock) {
        if (isRouteRevalidating) return null
        val readyLocalIp = localIp ?: return null
        // A bound network's baseUrl is used first; probedBaseUrl is used only when no network and
        // baseUrl are both set.
        val baseUrlToInspect = if (network != null && baseUrl != null) baseUrl else probedBaseUrl
        val readyGateway = (baseUrlToInspect?.let(Uri::parse)?.host)?.takeIf {
            PrivacyNetworkPolicy.isPrivateIpv4Address(it)
        } ?: return null
        ReadyRoute(
            generation,
            network,
            readyGateway,
            readyLocalIp,
            targetSsid,
            activeRequest?.controlToken ?: directControlToken,
        )
    }

    internal fun retainEstablishedOwner(expectedRoute: ReadyRoute, ownerGeneration: Long): Boolean = synchronized(lock) {
        // readyRoute() re-enters `lock`, which synchronized allows on the same thread.
        if (readyRoute() != expectedRoute || !hasEstablishedRoute) return false
        val request = activeRequest ?: return false
        activeRequest = request.copy(ownerGeneration = ownerGeneration)
        true
    }

    internal suspend fun refreshPinnedIdentity(
        expectedRoute: ReadyRoute,
        ownerGeneration: Long,
        castBase: String?,
        fingerprint: String?,
        controlToken: String?,
        deadlineMillis: Long,
    ): Boolean {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val candidate = expectedRoute.network ?: return false
        val request: ConnectionRequest
        val reportedStage: NetworkStage?
        synchronized(lock) {
            // A pending check for the same network blocks a second one, so each network has at
            // most one check in routeChecks.
            if (readyRoute() != expectedRoute || !hasEstablishedRoute || routeChecks.containsKey(candidate)) {
                return false
            }
            request = activeRequest ?: return false
            reportedStage = networkStage
        }
        // The check never outlives the caller's deadline and is capped at 10 s, e.g. deadline =
        // now + 30000 gives now + 10000.
        val checkDeadline = min(deadlineMillis, SystemClock.elapsedRealtime() + 10_000L)
        // LAZY so the check is registered in routeChecks before it can run; if the state changed
        // between the two locked sections, it is canceled without ever starting.
        val check = routeCheckScope.async(start = CoroutineStart.LAZY) {
            checkPinnedIdentity(
                checkDeadline,
                candidate,
                request,
                expectedRoute,
                reportedStage,
                castBase,
                fingerprint,
                controlToken,
                connectivityManager,
                ownerGeneration,
            )
        }
        synchronized(lock) {
            if (readyRoute() != expectedRoute || activeRequest !== request || routeChecks.containsKey(candidate)) {
                check.cancel()
                return false
            }
            routeChecks[candidate] = check
        }
        check.start()
        try {
            return check.await()
        } finally {
            // Cancels the check if this caller was itself canceled while awaiting.
            check.cancel()
            var shouldRecheckOwner = false
            synchronized(lock) {
                // Only the call that owns the routeChecks entry cleans up, so a newer check for
                // this network is left alone.
                if (routeChecks[candidate] === check) {
                    routeChecks.remove(candidate)
                    val pendingRoute = pendingRouteAddresses.remove(candidate)
                    if (generation == expectedRoute.generation && network == candidate && activeRequest === request) {
                        activeRequest = request.copy(ownerGeneration = ownerGeneration)
                    }
                    // Rebind when the route started revalidating or its addresses changed during the check.
                    if (generation == expectedRoute.generation && hasEstablishedRoute && network == candidate) {
                        if (isRouteRevalidating) {
                            shouldRecheckOwner = true
                        } else if (pendingRoute != null) {
                            val domainRoute = "${localIp}|${baseUrl?.let(Uri::parse)?.host}"
                            shouldRecheckOwner = pendingRoute != domainRoute
                        }
                    }
                }
            }
            // maybeBind runs outside the lock.
            if (shouldRecheckOwner) {
                maybeBind(candidate, request.gateway, expectedRoute.generation, !specifierSession, reportedStage)
            }
        }
    }

    /**
     * A blank ssid or bssid skips that check. The bssid is compared ignoring case and fails when
     * there is no active request.
     */
    internal fun matchesReadyEndpoint(gateway: String, ssid: String?, bssid: String?): Boolean =
        synchronized(lock) {
            val route = readyRoute() ?: return false
            route.gateway == gateway &&
                (ssid.isNullOrBlank() || route.ssid == ssid) &&
                (bssid.isNullOrBlank() || activeRequest?.bssid.equals(bssid, ignoreCase = true))
        }

    /**
     * Same conditions as readyRoute() except the private-IPv4 gateway check, so this can be true
     * while readyRoute() is null.
     */
    fun isReady(): Boolean = synchronized(lock) {
        !isRouteRevalidating && localIp != null && ((network != null && baseUrl != null) || probedBaseUrl != null)
    }

    internal val isRevalidating: Boolean get() = synchronized(lock) { isRouteRevalidating }
    fun hasBoundNetwork(): Boolean = synchronized(lock) { network != null && baseUrl != null }

    companion object {
        private val healthCloseDeadlines = ScheduledThreadPoolExecutor(1)
    }
}
