package com.brivaza.airpush.devicelink

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.MacAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import com.brivaza.airpush.core.model.HighSpeedConnectionState
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CarHotspotClient(
    private val context: Context,
    private val onStatus: (String) -> Unit,
) {
    internal val mainHandler = Handler(Looper.getMainLooper())
    internal val stateLock = Any()
    private val healthRequests = hashSetOf<HealthRequest>()
    /**
     * One-at-a-time dispatcher keeps route checks sequential. SupervisorJob keeps a failed check
     * from cancelling the scope.
     */
    private val routeCheckScope = CoroutineScope(
        SupervisorJob() + dispatcher(name = "AirPushHotspotRouteCheck", parallelism = 1),
    )
    internal val routeChecks = hashMapOf<Network, Job>()
    private val pendingRouteAddresses = hashMapOf<Network, String>()
    internal val networkObservations = hashMapOf<Network, NetworkObservation>()
    private var networkStage: NetworkStage? = null
    private var existingNetworkCallback: ConnectivityManager.NetworkCallback? = null
    internal var existingRouteResult: CompletableDeferred<Boolean>? = null
    internal var existingRouteDeadlineMillis = 0L
    internal var generation = 0
    internal var hasEstablishedRoute = false
    internal var isRouteRevalidating = false
    private var isRequestOwnerValid: (() -> Boolean)? = null
    private var readyPublication: Any? = null
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var scanReceiver: BroadcastReceiver? = null
    private var scanTimeout: Runnable? = null
    private var networkPreparation: Job? = null
    private var hasStartedNetworkRequest = false
    private var connectionDeadlineMillis = 0L

    /**
     * Written under stateLock but read without it, so the value must be visible across threads.
     */
    @Volatile
    private var network: Network? = null

    @Volatile
    private var baseUrl: String? = null

    @Volatile
    private var localIp: String? = null

    private fun requestTargetNetwork(
        request: ConnectionRequest,
        wifiManager: WifiManager,
        requestGeneration: Int,
    ) {
        if (!isRequestCurrent(requestGeneration)) return
        synchronized(stateLock) {
            // Only one network request may start per generation. A repeated call for the same
            // generation returns here.
            if (generation != requestGeneration || hasStartedNetworkRequest) return
            hasStartedNetworkRequest = true
        }
        // A specifier request cannot succeed with Wi-Fi off, so the request fails immediately.
        if (!wifiManager.isWifiEnabled) {
            failRequest(requestGeneration = requestGeneration, reason = "wifi_disabled")
            return
        }
        val connectivityManager = context
            .getSystemService(ConnectivityManager::class.java)
        if (connectivityManager == null) {
            failRequest(requestGeneration = requestGeneration, reason = "connectivity_unavailable")
            return
        }
        Log.i(
            TAG,
            "event=wifi_connect_begin generation=$requestGeneration " +
                "owner=${request.ownerGeneration} reuse_only=${request.shouldReuseOnly}",
        )
        try {
            // Reuse-only requests observe connected networks but never reach scanning.
            val sourceStage = if (request.shouldReuseOnly) {
                NetworkStage.REUSE_ONLY
            } else {
                NetworkStage.EXISTING
            }
            synchronized(stateLock) {
                if (generation != requestGeneration) return
                // Already-connected networks get at most 3 s and never outlast the overall
                // connection deadline. For example, a deadline 10 s away gives 3 s, and one 1 s
                // away gives 1 s.
                existingRouteDeadlineMillis = minOf(
                    connectionDeadlineMillis,
                    SystemClock.elapsedRealtime() + 3_000L,
                )
            }
            observeExistingNetworks(
                connectivityManager = connectivityManager,
                request = request,
                requestGeneration = requestGeneration,
                sourceStage = sourceStage,
            )
            // Started lazily so the job is stored in networkPreparation, or cancelled if the
            // generation moved on, before its body can run. It starts only after the completion
            // handler below is attached.
            val preparation = routeCheckScope.launch(start = CoroutineStart.LAZY) {
                // Already-connected networks get until the deadline to prove a route before a scan starts.
                val deadlineMillis = synchronized(stateLock) { existingRouteDeadlineMillis }
                // The deadline is read when the job runs, not when it is created. If it has
                // already passed, the delay is clamped to zero.
                delay((deadlineMillis - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
                // Reuse-only requests never scan or use a specifier. They only wait out the
                // existing-network window.
                if (sourceStage != NetworkStage.EXISTING) return@launch
                if (retireExistingStage(connectivityManager, requestGeneration)) {
                    scanThenRequestNetwork(request, wifiManager, requestGeneration)
                }
            }
            synchronized(stateLock) {
                if (generation != requestGeneration) {
                    preparation.cancel()
                    return
                }
                networkPreparation = preparation
            }
            preparation.invokeOnCompletion {
                synchronized(stateLock) {
                    if (networkPreparation === preparation) {
                        networkPreparation = null
                    }
                }
            }
            preparation.start()
        } catch (exception: Exception) {
            Log.w(TAG, "event=wifi_request_failed error=${exception.javaClass.simpleName}")
            failRequest(requestGeneration = requestGeneration, reason = "request_rejected")
        }
    }

    /**
     * Moves EXISTING to SCANNING under the lock and takes the observer, route checks and probes.
     * They are released outside the lock. It refuses when a route is already established, the
     * stage or generation changed, or the owner check is missing or false.
     */
    internal fun retireExistingStage(
        connectivityManager: ConnectivityManager,
        requestGeneration: Int,
    ): Boolean {
        val observer: ConnectivityManager.NetworkCallback?
        val checks: List<Job>
        val probes: List<HealthRequest>
        synchronized(stateLock) {
            if (
                generation != requestGeneration ||
                networkStage != NetworkStage.EXISTING ||
                hasEstablishedRoute ||
                isRequestOwnerValid?.invoke() != true
            ) {
                return false
            }
            networkStage = NetworkStage.SCANNING
            observer = existingNetworkCallback
            existingNetworkCallback = null
            checks = routeChecks.values.toList()
            routeChecks.clear()
            probes = healthRequests.toList()
            healthRequests.clear()
            // Anyone awaiting the existing-route result gets false once scanning takes over.
            existingRouteResult?.complete(false)
        }
        observer?.let {
            releaseNetworkCallback(
                connectivityManager = connectivityManager,
                networkCallback = it,
            )
        }
        checks.forEach { it.cancel() }
        probes.forEach(HealthRequest::cancel)
        Log.i(
            TAG,
            "event=wifi_existing_stage_finished " +
                "generation=$requestGeneration reused=false",
        )
        // Re-checked after releasing, because the generation or stage can change while the lock is
        // not held.
        return isStageCurrent(
            requestGeneration = requestGeneration,
            sourceStage = NetworkStage.SCANNING,
            )
    }

    /**
     * An EXISTING stage counts as current only until its route deadline, unless a route has
     * already been established.
     */
    internal fun isStageCurrent(requestGeneration: Int, sourceStage: NetworkStage): Boolean {
        if (!isRequestCurrent(requestGeneration)) return false
        return synchronized(stateLock) {
            generation == requestGeneration &&
                networkStage == sourceStage &&
                (
                    sourceStage != NetworkStage.EXISTING ||
                        hasEstablishedRoute ||
                        SystemClock.elapsedRealtime() < existingRouteDeadlineMillis
                    )
        }
    }

    private fun observeExistingNetworks(
        connectivityManager: ConnectivityManager,
        request: ConnectionRequest,
        requestGeneration: Int,
        sourceStage: NetworkStage,
    ) {
        val observer = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(candidate: Network) {
                observeNetwork(
                    candidate = candidate,
                    capabilities = null,
                    properties = null,
                    requestGeneration = requestGeneration,
                    requireSsidMatch = true,
                    sourceStage = sourceStage,
                )
            }

            override fun onCapabilitiesChanged(
                candidate: Network,
                capabilities: NetworkCapabilities,
            ) {
                observeNetwork(
                    candidate = candidate,
                    capabilities = capabilities,
                    properties = null,
                    requestGeneration = requestGeneration,
                    requireSsidMatch = true,
                    sourceStage = sourceStage,
                )
            }

            override fun onLinkPropertiesChanged(
                candidate: Network,
                linkProperties: LinkProperties,
            ) {
                observeNetwork(
                    candidate = candidate,
                    capabilities = null,
                    properties = linkProperties,
                    requestGeneration = requestGeneration,
                    requireSsidMatch = true,
                    sourceStage = sourceStage,
                )
            }

            override fun onLost(lostNetwork: Network) {
                handleNetworkLost(lostNetwork, requestGeneration = requestGeneration, sourceStage = sourceStage)
            }
        }
        // The observer is recorded before system registration so that retireExistingStage can find
        // and release it. A second observer for the same stage is never registered.
        synchronized(stateLock) {
            if (
                generation != requestGeneration ||
                networkStage != sourceStage ||
                existingNetworkCallback != null
            ) {
                return
            }
            existingNetworkCallback = observer
        }
        // The internet capability is removed so that a hotspot without upstream internet still
        // matches.
        val networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(networkRequest, observer)
        // The stage may have ended while registration was in progress. In that case this observer
        // is dropped at once.
        if (!isStageCurrent(requestGeneration = requestGeneration, sourceStage = sourceStage)) {
            releaseNetworkCallback(connectivityManager, observer)
        }
    }

    internal fun scanThenRequestNetwork(
        request: ConnectionRequest,
        wifiManager: WifiManager,
        requestGeneration: Int,
    ) {
        if (!isStageCurrent(requestGeneration, NetworkStage.SCANNING)) return
        val canScan =
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        val locationManager = context.getSystemService(LocationManager::class.java)
        val locationEnabled = locationManager?.isLocationEnabled == true
        // Scanning needs fine location permission and location services. Without either, the flow
        // goes straight to the specifier request.
        if (!canScan || !locationEnabled) {
            requestSpecifiedNetwork(
                request = request,
                requestGeneration = requestGeneration,
            )
            return
        }
        val completed = AtomicBoolean(false)
        // The Ref lets the receiver pass itself to finishScan. The receiver and the timeout share
        // one completed flag, so only the first of them proceeds.
        val receiver = Ref.ObjectRef<BroadcastReceiver>()
        receiver.element = object : BroadcastReceiver() {
            override fun onReceive(receivedContext: Context, intent: Intent) {
                finishScan(completed, this@CarHotspotClient, receiver, request, requestGeneration)
            }
        }
        val timeout = Runnable {
            finishScan(
                completed = completed,
                client = this,
                receiver = receiver,
                request = request,
                requestGeneration = requestGeneration,
            )
        }
        // Receiver and timeout are published before registration so that releaseScan can match and
        // remove them.
        synchronized(stateLock) {
            if (generation != requestGeneration || networkStage != NetworkStage.SCANNING) return
            scanReceiver = receiver.element
            scanTimeout = timeout
        }
        try {
            synchronized(stateLock) {
                if (
                    generation != requestGeneration ||
                    networkStage != NetworkStage.SCANNING ||
                    scanReceiver !== receiver.element
                ) {
                    return
                }
                // Registration happens under the lock, so a concurrent releaseScan cannot
                // unregister before this registration completes.
                ContextCompat.registerReceiver(
                    context,
                    receiver.element,
                    IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
                    ContextCompat.RECEIVER_EXPORTED,
                )
            }
            val remainingMillis = connectionDeadlineMillis - SystemClock.elapsedRealtime()
            // The timeout is the smaller of 5 s and the time left, and never negative. With 2 s
            // left it fires after 2 s. Once the deadline has passed, it fires immediately.
            mainHandler.postDelayed(timeout, minOf(5_000L, remainingMillis).coerceAtLeast(0L))
            val started = wifiManager.startScan()
            if (started) {
                publishPhase(requestGeneration, HighSpeedConnectionState.SEARCHING, NetworkStage.SCANNING)
            }
            Log.i(TAG, "event=wifi_scan_requested generation=$requestGeneration accepted=$started")
            // A rejected scan skips waiting for results and moves on to the specifier request.
            if (!started) finishScan(completed, this, receiver, request, requestGeneration)
        } catch (exception: Exception) {
            Log.w(TAG, "event=wifi_scan_failed error=${exception.javaClass.simpleName}")
            finishScan(completed, this, receiver, request, requestGeneration)
        }
    }

    /**
     * Only the caller holding the current receiver unregisters it. A stale or repeated release
     * does nothing.
     */
    private fun releaseScan(receiver: BroadcastReceiver?) {
        val shouldRelease = synchronized(stateLock) {
            if (scanReceiver !== receiver) return@synchronized false
            scanReceiver = null
            scanTimeout?.let(mainHandler::removeCallbacks)
            scanTimeout = null
            true
        }
        if (shouldRelease) {
            // unregisterReceiver throws if the receiver is no longer registered. The failure is
            // logged instead of propagated.
            runCatching { context.unregisterReceiver(receiver) }
                .onFailure { exception ->
                    Log.w(TAG, "event=wifi_scan_release_failed error=${exception.javaClass.simpleName}")
                }
        }
    }

    /**
     * Moves SCANNING to SPECIFIER at most once per generation. It is skipped when a route already
     * exists or a callback is already active.
     */
    private fun requestSpecifiedNetwork(request: ConnectionRequest, requestGeneration: Int) {
        if (!isStageCurrent(requestGeneration, NetworkStage.SCANNING)) return
        synchronized(stateLock) {
            if (
                generation != requestGeneration ||
                networkStage != NetworkStage.SCANNING ||
                hasEstablishedRoute ||
                callback != null
            ) {
                return
            }
            networkStage = NetworkStage.SPECIFIER
            // The pending scan timeout must not fire into the specifier stage.
            scanTimeout?.let(mainHandler::removeCallbacks)
            scanTimeout = null
        }
        val connectivityManager = context
            .getSystemService(ConnectivityManager::class.java)
            ?: return
        try {
            val specifier = WifiNetworkSpecifier.Builder()
                .setSsid(request.ssid)
                .setWpa2Passphrase(request.passphrase)
                .run {
                    // BSSID pinning is optional. A malformed value makes MacAddress.fromString
                    // throw, which ends the request as request_rejected.
                    request.bssid?.let { rawBssid ->
                        setBssid(MacAddress.fromString(rawBssid))
                    } ?: this
                }
                .build()
            val networkRequest = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build()
            publishPhase(requestGeneration, HighSpeedConnectionState.CONNECTING, NetworkStage.SPECIFIER)
            listenForWifi(
                connectivityManager = connectivityManager,
                fixedGateway = request.gateway,
                requestGeneration = requestGeneration,
                hasSpecifier = true,
                request = networkRequest,
                )
        } catch (exception: Exception) {
            Log.w(TAG, "event=wifi_specifier_failed error=${exception.javaClass.simpleName}")
            failRequest(requestGeneration = requestGeneration, reason = "request_rejected")
        }
    }

    /**
     * Only the loss of the network currently held, in the same generation and stage, clears the
     * route and notifies. Losses of other candidates are ignored.
     */
    internal fun handleNetworkLost(
        lostNetwork: Network,
        requestGeneration: Int,
        sourceStage: NetworkStage,
    ) {
        val shouldNotify = synchronized(stateLock) {
            if (
                generation == requestGeneration &&
                networkStage == sourceStage &&
                network == lostNetwork
            ) {
                network = null
                baseUrl = null
                localIp = null
                hasEstablishedRoute = false
                isRouteRevalidating = false
                pendingRouteAddresses.clear()
                // Observations of other networks are kept. Only the lost network's entry is
                // dropped.
                networkObservations.remove(lostNetwork)
                readyPublication = null
                true
            } else {
                false
            }
        }
        if (shouldNotify) {
            Log.w(TAG, "event=wifi_cb_lost generation=$requestGeneration")
            publishPhase(requestGeneration, HighSpeedConnectionState.DISCONNECTED, sourceStage)
            onStatus(context.getString(R.string.hotspot_disconnected))
        }
    }

    /**
     * Wraps a health-check connection so it can be cancelled from another thread.
     */
    internal class HealthRequest(val connection: HttpURLConnection) {
        val isClosed = AtomicBoolean(false)

        fun cancel() {
            // Disconnects at most once, even when cancel is called repeatedly or concurrently.
            if (!isClosed.compareAndSet(false, true)) return
            try {
                connection.disconnect()
            } catch (exception: Exception) {
                Log.w(TAG, "event=wifi_health_close_failed reason=${exception.javaClass.simpleName}")
            }
        }
    }

    internal enum class NetworkStage {
        EXISTING,
        REUSE_ONLY,
        SCANNING,
        SPECIFIER,
    }

    companion object {
        private const val TAG = "AirPushHotspot"

        /**
         * Shared end of the scan, whether reached by the results broadcast, the timeout or a
         * failure. The completed flag lets only the first caller release the scan and request the
         * network.
         */
        private fun finishScan(
            completed: AtomicBoolean,
            client: CarHotspotClient,
            receiver: Ref.ObjectRef<BroadcastReceiver>,
            request: ConnectionRequest,
            requestGeneration: Int,
        ) {
            if (!completed.compareAndSet(false, true)) return
            client.releaseScan(receiver.element)
            client.requestSpecifiedNetwork(request, requestGeneration)
        }

    }

}
