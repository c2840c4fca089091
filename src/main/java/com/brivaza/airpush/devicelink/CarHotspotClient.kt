/*
 * Connects to a peer's Wi-Fi hotspot, proves a route to a private gateway endpoint over HTTP or
 * pinned HTTPS, and runs health probes, uploads and text sends over that route. A request first
 * watches Wi-Fi networks that are already connected, then requests a scan, then requests a
 * WifiNetworkSpecifier network. Each network callback feeds observeNetwork and maybeBind, which
 * keep at most one route check per Network and publish the verified route. All mutable state sits
 * under stateLock and carries a generation that close() and useDirectRoute() increment, so
 * leftover callbacks, timers and coroutines see a mismatch and stop. Transfers stay valid only
 * while readyRoute() equals their captured snapshot.
 */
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
import android.net.Uri
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import com.brivaza.airpush.core.model.HighSpeedConnectionState
import com.brivaza.airpush.devicelink.cast.CastTls
import com.brivaza.airpush.phone.PrivacyNetworkPolicy
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * The callbacks report to whoever owns the request: onStatus receives localized user-facing text,
 * onPhase receives an owner generation with a HighSpeedConnectionState, and onUnavailable receives
 * the owner generation whose request failed or whose route could not be revalidated. At every call
 * site shown, each one is invoked after stateLock has been released.
 */
internal class CarHotspotClient(
    private val context: Context,
    private val fallbackGateway: String = DEFAULT_GATEWAY,
    private val onStatus: (String) -> Unit,
    private val onPhase: (Long, HighSpeedConnectionState) -> Unit,
    private val onUnavailable: (Long) -> Unit
) {
    /**
     * The request being served. connect() compares it by data-class equality when coalescing,
     * while route checks compare it by identity. Replacing it with a copy, as
     * retainEstablishedOwner and refreshPinnedIdentity do, therefore makes any check that captured
     * the old instance treat itself as stale.
     */
    internal var activeRequest: ConnectionRequest? = null
    /**
     * Endpoint of the bound network. It is set together with network only when a route check
     * publishes, and cleared on loss, close or a direct route.
     */
    @Volatile private var baseUrl: String? = null
    private var callback: ConnectivityManager.NetworkCallback? = null
    /**
     * Elapsed-realtime deadline for the whole connect attempt, at most REQUEST_TIMEOUT_MS after
     * connect() ran. Once it passes, isRequestCurrent no longer treats an unbound request as
     * current.
     */
    private var connectionDeadlineMillis: Long = 0L
    private var connectionTimeout: Runnable? = null
    /**
     * Control token handed to useDirectRoute; readyRoute falls back to it when there is no active
     * request.
     */
    private var directControlToken: String? = null
    private var existingNetworkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * End of the window in which networks that were already connected may prove a route. close()
     * resets it to zero, which makes every EXISTING-stage check in isStageCurrent and
     * isRouteValidationCurrent fail unless a route is established.
     */
    internal var existingRouteDeadlineMillis: Long = 0L
    /**
     * Completed with true when a route is published, completed with false when the existing stage
     * is retired, and cancelled by close(). A CompletableDeferred keeps only its first outcome.
     */
    internal var existingRouteResult: CompletableDeferred<Boolean>? = null
    /**
     * Incremented by close() and useDirectRoute(). Callbacks, timers and coroutines capture the
     * value current when they were created and compare it before touching state.
     */
    internal var generation: Int = 0
    internal var hasEstablishedRoute: Boolean = false
    /**
     * Makes requestTargetNetwork proceed once per generation, since both the Wi-Fi state receiver
     * and the direct path in awaitWifiEnabled can call it; close() clears it.
     */
    private var hasStartedNetworkRequest: Boolean = false
    /**
     * Owner predicate passed to connect(). While no route is established, isRequestCurrent and
     * failRequest close the client when it is null or returns false, and publishPhase drops every
     * phase except DISCONNECTED.
     */
    private var isRequestOwnerValid: (() -> Boolean)? = null
    /**
     * True while an established route is being re-verified. During that time isReady and
     * readyRoute report nothing and CONNECTED is not published.
     */
    internal var isRouteRevalidating: Boolean = false
    /**
     * Local IPv4 address of the route, taken from a published route candidate, from
     * probeDefaultNetwork or from useDirectRoute; isReady and readyRoute both require it.
     */
    @Volatile private var localIp: String? = null
    @Volatile private var network: Network? = null
    private var networkPreparation: Job? = null
    private var observationRevision: Long = 0L
    /**
     * Base URL reachable over the default network without a bound Network. probeDefaultNetwork
     * sets it after a good /health answer, and useDirectRoute sets it directly.
     */
    @Volatile private var probedBaseUrl: String? = null
    /**
     * Identity token for the current publication. A route check stores a fresh object here when it
     * publishes, and anything that invalidates the route sets it to null, so publishReady can tell
     * whether its own publication still stands.
     */
    private var readyPublication: Any? = null
    private var scanReceiver: BroadcastReceiver? = null
    private var scanTimeout: Runnable? = null
    /**
     * Records whether the SPECIFIER callback came from requestNetwork; refreshPinnedIdentity
     * passes its negation as requireSsidMatch when it rebinds.
     */
    @Volatile internal var specifierSession: Boolean = false
    @Volatile private var targetSsid: String? = null
    private var wifiStateReceiver: BroadcastReceiver? = null

    private val routeCheckScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds at most one running check per Network: either maybeBind's verification job or
     * refreshPinnedIdentity's Deferred. While the map is not empty, SEARCHING and CONNECTING
     * phases are suppressed.
     */
    internal val routeChecks = HashMap<Network, Job>()
    /**
     * The address and gateway, joined with a bar, that a route check last observed for each
     * Network. The check's completion handler compares it with the published route to decide
     * whether to check again.
     */
    private val pendingRouteAddresses = HashMap<Network, String>()
    /**
     * Per-network cache that merges the latest capabilities and link properties, since each
     * NetworkCallback event carries only one of them.
     */
    internal val networkObservations = HashMap<Network, NetworkObservation>()
    /**
     * Current discovery stage. Callbacks and coroutines carry the stage they belong to and drop
     * their work once it differs.
     */
    private var networkStage = NetworkStage.EXISTING
    /**
     * Guards every mutable field above. Kotlin's synchronized is reentrant, so methods such as
     * close() and readyRoute() can be called while it is already held.
     */
    internal val stateLock = Any()
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Open probe connections are registered here so that retireExistingStage and close() can
     * disconnect them; each registering probe removes itself when it ends.
     */
    private val healthRequests = HashSet<HealthRequest>()
    /**
     * Active uploads and text sends, which close() cancels; cancelUploads cancels only the upload
     * set.
     */
    private val uploadRequests = HashSet<TransferRequest>()
    private val textRequests = HashSet<TransferRequest>()

    /**
     * Wraps one probe connection so that a watchdog, close() and the probe's own cleanup can all
     * cancel it. The compare-and-set on isClosed lets only the first caller disconnect.
     */
    internal class HealthRequest(val connection: HttpURLConnection) {
        val isClosed = AtomicBoolean(false)

        fun cancel() {
            if (!isClosed.compareAndSet(false, true)) return
            try {
                connection.disconnect()
            } catch (exception: Exception) {
                Log.w("AirPushHotspot", "event=wifi_health_close_failed reason=${exception.javaClass.simpleName}")
            }
        }
    }

    /**
     * EXISTING watches already-connected networks for a short window, SCANNING waits on a scan,
     * and SPECIFIER requests a network by SSID. REUSE_ONLY watches existing networks like EXISTING
     * but never advances, because the preparation coroutine in requestTargetNetwork returns early
     * for any stage other than EXISTING.
     */
    internal enum class NetworkStage { EXISTING, REUSE_ONLY, SCANNING, SPECIFIER }

    /**
     * Clears the field only if it still refers to this receiver, then unregisters. Unregistering a
     * receiver that was never registered or was already removed throws, and that is only logged.
     */
    private fun releaseWifiReceiver(receiver: BroadcastReceiver) {
        synchronized(stateLock) {
            if (wifiStateReceiver === receiver) wifiStateReceiver = null
        }
        runCatching { context.unregisterReceiver(receiver) }.onFailure { error ->
            Log.w("AirPushHotspot", "event=wifi_receiver_release_failed error=${error.javaClass.simpleName}")
        }
    }

    /**
     * Copies and clears the set under stateLock and cancels outside it, so the disconnects and
     * stream closes in TransferRequest.cancel do not run while the lock is held. Text sends are
     * left running.
     */
    fun cancelUploads() {
        val ownedRequests: List<TransferRequest>
        synchronized(stateLock) {
            ownedRequests = uploadRequests.toList()
            uploadRequests.clear()
        }
        ownedRequests.forEach { it.cancel() }
    }

    /**
     * Validates the negotiated credentials, coalesces a repeated request, resets state with
     * close() and arms the overall timeout. It then waits for Wi-Fi to be enabled or goes straight
     * to requestTargetNetwork. Rejections report onUnavailable with ownerGeneration, while a stale
     * owner returns without any callback.
     */
    fun connect(
        targetIdentity: String,
        ownerGeneration: Long,
        exactSsid: String,
        passphrase: String,
        fixedGateway: String?,
        exactBssid: String?,
        castBase: String?,
        fingerprint: String?,
        controlToken: String?,
        deadlineMillis: Long,
        shouldReuseOnly: Boolean,
        isOwnerValid: () -> Boolean
    ) {
        // An owner that is no longer valid gets no callbacks at all, not even onUnavailable.
        if (!isOwnerValid()) return
        // A blank SSID or passphrase becomes null so that the check below rejects it.
        val ssid = exactSsid.takeIf { it.isNotBlank() }
        val key = passphrase.takeIf { it.isNotBlank() }
        // A fixed gateway is accepted only if privateBaseForGateway can build a base from it; a
        // null gateway skips that check.
        if (targetIdentity.isBlank() || ssid == null || key == null || fixedGateway != null && privateBaseForGateway(fixedGateway) == null) {
            Log.w("AirPushHotspot", "event=wifi_request_rejected reason=invalid_negotiated_credentials")
            onStatus(context.getString(R.string.wifi_target_retry))
            onUnavailable(ownerGeneration)
            return
        }
        // The BSSID is normalized by validBssid first. A malformed, randomized or multicast BSSID
        // is therefore stored as null and does not pin the network.
        val request = ConnectionRequest(
            targetIdentity, ownerGeneration, ssid, key, fixedGateway, validBssid(exactBssid),
            castBase, fingerprint, controlToken, shouldReuseOnly
        )
        // The TLS binding is all or nothing: castBase, fingerprint and controlToken must be
        // present together or absent together. When they are present, castBase's host must equal
        // fixedGateway (so a null gateway fails) and the base must pass approvedPrivateHttpsBase
        // on port 8765. The fingerprint must be 64 hex digits of either case, and the token 64
        // lowercase hex digits.
        val cast = castBase != null
        if (cast != (fingerprint != null) || cast != (controlToken != null) ||
            castBase != null && (Uri.parse(castBase).host != fixedGateway ||
                PrivacyNetworkPolicy.approvedPrivateHttpsBase(castBase, 8765) == null ||
                fingerprint?.matches(Regex("[0-9a-fA-F]{64}")) != true ||
                controlToken?.matches(Regex("[0-9a-f]{64}")) != true)
        ) {
            Log.w("AirPushHotspot", "event=wifi_request_rejected reason=invalid_tls_binding")
            onUnavailable(ownerGeneration)
            return
        }
        // Reuse an in-flight or ready connection to the same target.
        val coalesced = synchronized(stateLock) {
            // Because ConnectionRequest is a data class, every field must match, including owner
            // generation, passphrase and the reuse flag. A match that is ready, or still before
            // the previous attempt's deadline, returns without restarting; isReady() re-enters the
            // held lock.
            activeRequest == request && (isReady() || SystemClock.elapsedRealtime() < connectionDeadlineMillis)
        }
        if (coalesced) {
            Log.i("AirPushHotspot", "event=wifi_connect_coalesced ready=${isReady()} owner=$ownerGeneration")
            return
        }
        // close() bumps the generation, so everything still running for a previous attempt becomes
        // stale before the new request is stored.
        close()
        // The generation read here, after close(), is the one every callback of this attempt
        // captures.
        val requestGeneration = synchronized(stateLock) {
            activeRequest = request
            isRequestOwnerValid = isOwnerValid
            targetSsid = ssid
            networkStage = if (shouldReuseOnly) NetworkStage.REUSE_ONLY else NetworkStage.EXISTING
            existingRouteResult = CompletableDeferred()
            // The deadline is the earlier of the caller's deadline and 30 s from now. A caller
            // deadline 45 s away becomes 30 s, and one 10 s away stays 10 s.
            connectionDeadlineMillis = minOf(
                deadlineMillis,
                SystemClock.elapsedRealtime() + REQUEST_TIMEOUT_MS
            )
            generation
        }
        // Only reuse-only requests announce CONNECTING here; the EXISTING stage publishes nothing
        // until a route check starts.
        if (shouldReuseOnly) {
            publishPhase(requestGeneration, HighSpeedConnectionState.CONNECTING, NetworkStage.REUSE_ONLY)
        }
        onStatus(context.getString(R.string.hotspot_connecting, ssid))
        // failRequest ignores a generation that has moved on, so a timeout left over from an older
        // attempt does nothing; a published route also removes this timeout.
        val timeout = Runnable { failRequest(requestGeneration, "timeout") }
        synchronized(stateLock) { connectionTimeout = timeout }
        // A deadline that has already passed is clamped to zero, so the timeout fires on the next
        // turn of the main looper.
        mainHandler.postDelayed(timeout, (connectionDeadlineMillis - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
        val wifiManager = context.applicationContext.getSystemService(WifiManager::class.java)
        if (wifiManager == null) {
            failRequest(requestGeneration, "wifi_manager_unavailable")
            return
        }
        if (wifiManager.isWifiEnabled) {
            requestTargetNetwork(request, wifiManager, requestGeneration)
        } else {
            awaitWifiEnabled(request, wifiManager, requestGeneration)
        }
    }

    /**
     * Waits for Wi-Fi to be switched on. It registers a WIFI_STATE_CHANGED receiver, opens the
     * system Wi-Fi panel, and continues with requestTargetNetwork when an ENABLED broadcast
     * arrives for this generation.
     */
    private fun awaitWifiEnabled(
        request: ConnectionRequest,
        wifiManager: WifiManager,
        requestGeneration: Int
    ) {
        if (!isRequestCurrent(requestGeneration)) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                // Only the ENABLED state matters; enabling, disabling and unknown states are
                // ignored.
                if (intent.getIntExtra(
                        WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN
                    ) != WifiManager.WIFI_STATE_ENABLED
                ) return
                // A broadcast reaching a receiver that was replaced, released or belongs to an old
                // generation is dropped. Because the receiver is released before proceeding, a
                // second ENABLED broadcast finds the field cleared.
                val current = synchronized(stateLock) {
                    generation == requestGeneration && activeRequest == request && wifiStateReceiver === this
                }
                if (!current) return
                releaseWifiReceiver(this)
                requestTargetNetwork(request, wifiManager, requestGeneration)
            }
        }
        // The receiver is stored before registration so that a close() running in between can
        // clear it.
        synchronized(stateLock) {
            if (generation != requestGeneration || activeRequest != request) return
            wifiStateReceiver = receiver
        }
        try {
            // Registration happens under the lock after re-checking the field. A close() that ran
            // since the store has already cleared the field, so registration is skipped instead of
            // leaving a receiver nobody will unregister.
            synchronized(stateLock) {
                if (generation != requestGeneration || wifiStateReceiver !== receiver) return
                ContextCompat.registerReceiver(
                    context,
                    receiver,
                    IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION),
                    ContextCompat.RECEIVER_EXPORTED
                )
            }
            // Checked again after registration because Wi-Fi may have come on between the check in
            // connect() and the registration. hasStartedNetworkRequest stops a receiver that also
            // fires from starting a second request.
            if (wifiManager.isWifiEnabled) {
                releaseWifiReceiver(receiver)
                requestTargetNetwork(request, wifiManager, requestGeneration)
            } else {
                val current = synchronized(stateLock) {
                    generation == requestGeneration && activeRequest == request
                }
                if (!current) return
                // isRequestCurrent also closes the client when the owner predicate fails.
                if (!isRequestCurrent(requestGeneration)) return
                onStatus(context.getString(R.string.wifi_enable_required))
                // FLAG_ACTIVITY_NEW_TASK allows the panel to be started from a context that is not
                // an activity.
                context.startActivity(
                    Intent(Settings.Panel.ACTION_WIFI).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                Log.i("AirPushHotspot", "event=wifi_enable_requested generation=$requestGeneration")
            }
        } catch (error: Exception) {
            // A failed registration or panel launch ends the request through failRequest.
            Log.w("AirPushHotspot", "event=wifi_enable_failed error=${error.javaClass.simpleName}")
            failRequest(requestGeneration, "wifi_enable_unavailable")
        }
    }

    /**
     * Starts discovery once per generation. It registers a passive callback for already-connected
     * Wi-Fi networks, then launches a coroutine that waits out the existing-route window. For
     * EXISTING requests still without a route, that coroutine retires the stage and scans.
     */
    private fun requestTargetNetwork(
        request: ConnectionRequest,
        wifiManager: WifiManager,
        requestGeneration: Int,
    ) {
        if (!isRequestCurrent(requestGeneration)) return
        synchronized(stateLock) {
            // The flag is set under the lock so that two concurrent callers from awaitWifiEnabled
            // cannot both proceed.
            if (generation != requestGeneration || hasStartedNetworkRequest) return
            hasStartedNetworkRequest = true
        }
        // Wi-Fi may have been switched off again since the receiver saw it enabled.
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
            val sourceStage = if (request.shouldReuseOnly) {
                NetworkStage.REUSE_ONLY
            } else {
                NetworkStage.EXISTING
            }
            synchronized(stateLock) {
                if (generation != requestGeneration) return
                // The existing-route window is 3 s from now, cut short by the connection deadline;
                // with 2 s left overall it is 2 s.
                existingRouteDeadlineMillis = minOf(
                    connectionDeadlineMillis,
                    SystemClock.elapsedRealtime() + EXISTING_ROUTE_WAIT_MS,
                )
            }
            observeExistingNetworks(
                connectivityManager = connectivityManager,
                request = request,
                requestGeneration = requestGeneration,
                sourceStage = sourceStage,
            )
            // Started lazily so the job is stored in networkPreparation, where close() can cancel
            // it, before it can run. If the generation moved while it was being created, it is
            // cancelled without ever running.
            val preparation = routeCheckScope.launch(start = CoroutineStart.LAZY) {
                // Already-connected networks get until the deadline to prove a route before a scan starts.
                val deadlineMillis = synchronized(stateLock) { existingRouteDeadlineMillis }
                // Sleeps until the window ends; close() cancels the job, which also ends this
                // delay.
                delay((deadlineMillis - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
                // Reuse-only requests stop here and keep watching existing networks until the
                // connection timeout.
                if (sourceStage != NetworkStage.EXISTING) return@launch
                // retireExistingStage returns false when a route was published in the meantime, so
                // the scan starts only if none was found.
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
            // Clears the field only if it still holds this job, since a later generation may have
            // stored its own.
            preparation.invokeOnCompletion {
                synchronized(stateLock) {
                    if (networkPreparation === preparation) {
                        networkPreparation = null
                    }
                }
            }
            preparation.start()
        } catch (exception: Exception) {
            // A rejected callback registration or any other failure here ends the request.
            Log.w(TAG, "event=wifi_request_failed error=${exception.javaClass.simpleName}")
            failRequest(requestGeneration = requestGeneration, reason = "request_rejected")
        }
    }

    /**
     * Moves the request from EXISTING to SCANNING under the lock and takes ownership of the
     * existing-network callback, running route checks and open probes, which it releases and
     * cancels outside the lock. Returns false when the generation or stage moved, a route is
     * already established or the owner is no longer valid. Otherwise it returns whether SCANNING
     * is still current afterwards.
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
            // A deferred already completed with true keeps that value, so this records failure
            // only when no route was published.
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
        // Re-checked after the unlocked cleanup, since the owner or the connection deadline may
        // have changed meanwhile.
        return isStageCurrent(
            requestGeneration = requestGeneration,
            sourceStage = NetworkStage.SCANNING,
            )
    }

    /**
     * Current means the request itself is current (through isRequestCurrent, which may close the
     * client) and the stage matches. The EXISTING stage additionally needs an established route or
     * an open existing-route window. For example, 4 s into an EXISTING request with a 3 s window
     * and no route, it returns false.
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

    /**
     * Registers a passive callback for Wi-Fi networks without demanding internet capability, so a
     * hotspot without internet still reports. Every event goes through observeNetwork with
     * requireSsidMatch set.
     */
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
        // Only one existing-network callback is kept per generation and stage.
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
        // removeCapability drops the default INTERNET requirement, so networks without internet
        // access are delivered too.
        val networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(networkRequest, observer)
        // If the stage ended between storing the callback and registering it, retireExistingStage
        // or close() already tried to unregister it before registration, so it is unregistered
        // again here.
        if (!isStageCurrent(requestGeneration = requestGeneration, sourceStage = sourceStage)) {
            releaseNetworkCallback(connectivityManager, observer)
        }
    }

    /**
     * Runs only in the SCANNING stage. Without fine-location permission, or with location services
     * off, it goes directly to the specifier request. Otherwise it waits for scan results or a
     * timeout, whichever comes first, and then makes that request.
     */
    internal fun scanThenRequestNetwork(
        request: ConnectionRequest,
        wifiManager: WifiManager,
        requestGeneration: Int,
    ) {
        if (!isStageCurrent(requestGeneration, NetworkStage.SCANNING)) return
        // A scan is attempted only with fine-location permission granted and location services
        // turned on.
        val canScan =
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        val locationManager = context.getSystemService(LocationManager::class.java)
        val locationEnabled = locationManager?.isLocationEnabled == true
        if (!canScan || !locationEnabled) {
            requestSpecifiedNetwork(
                request = request,
                requestGeneration = requestGeneration,
            )
            return
        }
        // The flag makes finishScan act once, for whichever of the broadcast, the timeout, a
        // refused startScan or an exception reaches it first.
        val completed = AtomicBoolean(false)
        // The receiver object is created after the Ref, so the Ref gives the receiver, the timeout
        // and finishScan one shared reference to it.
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
        // Stored before registration and re-checked under the lock when registering, as in
        // awaitWifiEnabled. A concurrent close() or stage change therefore prevents registering a
        // receiver that nobody would unregister.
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
                ContextCompat.registerReceiver(
                    context,
                    receiver.element,
                    IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
                    ContextCompat.RECEIVER_EXPORTED,
                )
            }
            // The scan wait is 5 s unless the connection deadline is nearer; with 2 s left
            // overall, the timeout fires after 2 s.
            val remainingMillis = connectionDeadlineMillis - SystemClock.elapsedRealtime()
            mainHandler.postDelayed(timeout, minOf(SCAN_WAIT_MS, remainingMillis).coerceAtLeast(0L))
            val started = wifiManager.startScan()
            // SEARCHING is published only when startScan accepted the scan.
            if (started) {
                publishPhase(requestGeneration, HighSpeedConnectionState.SEARCHING, NetworkStage.SCANNING)
            }
            Log.i(TAG, "event=wifi_scan_requested generation=$requestGeneration accepted=$started")
            // A refused scan skips the wait and goes straight to the specifier request.
            if (!started) finishScan(completed, this, receiver, request, requestGeneration)
        } catch (exception: Exception) {
            Log.w(TAG, "event=wifi_scan_failed error=${exception.javaClass.simpleName}")
            finishScan(completed, this, receiver, request, requestGeneration)
        }
    }

    /**
     * Releases the scan receiver only if it is still the current one, removing the pending scan
     * timeout with it. The unregister runs after this method's own synchronized block, although
     * close() calls this while already holding the lock.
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
            runCatching { context.unregisterReceiver(receiver) }
                .onFailure { exception ->
                    Log.w(TAG, "event=wifi_scan_release_failed error=${exception.javaClass.simpleName}")
                }
        }
    }

    /**
     * Advances SCANNING to SPECIFIER once per generation and asks ConnectivityManager for a
     * network with the exact SSID and WPA2 passphrase, pinned to the BSSID when one was accepted.
     * A route established during the scan, or a callback already present, stops it.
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
            // Scanning is over, so its timeout is no longer needed.
            scanTimeout?.let(mainHandler::removeCallbacks)
            scanTimeout = null
        }
        // Without a ConnectivityManager it returns quietly, and the connection timeout later ends
        // the request.
        val connectivityManager = context
            .getSystemService(ConnectivityManager::class.java)
            ?: return
        try {
            val specifier = WifiNetworkSpecifier.Builder()
                .setSsid(request.ssid)
                .setWpa2Passphrase(request.passphrase)
                .run {
                    // setBssid returns the builder, so both branches continue the chain; a null
                    // BSSID leaves the builder unchanged.
                    request.bssid?.let { rawBssid ->
                        setBssid(MacAddress.fromString(rawBssid))
                    } ?: this
                }
                .build()
            // Removing INTERNET lets the hotspot satisfy the request even when it has no internet
            // access.
            val networkRequest = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build()
            publishPhase(requestGeneration, HighSpeedConnectionState.CONNECTING, NetworkStage.SPECIFIER)
            // hasSpecifier set to true makes listenForWifi use requestNetwork and require an SSID
            // match in routeCandidate.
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
     * Clears the bound route when the lost network is the one bound in the same generation and
     * stage; losing any other network changes nothing. activeRequest, stage and callbacks stay, so
     * the same callback can bind again. That works only while isStageCurrent holds, which for an
     * unbound request means before the connection deadline.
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
                networkObservations.remove(lostNetwork)
                readyPublication = null
                true
            } else {
                false
            }
        }
        // A loss is reported as a DISCONNECTED phase and a status message; onUnavailable is not
        // called.
        if (shouldNotify) {
            Log.w(TAG, "event=wifi_cb_lost generation=$requestGeneration")
            publishPhase(requestGeneration, HighSpeedConnectionState.DISCONNECTED, sourceStage)
            onStatus(context.getString(R.string.hotspot_disconnected))
        }
    }

    /**
     * Abandons the owner's request only while no route is established. An established route, a
     * request from another owner or no request at all is left alone; close() re-enters the held
     * lock.
     */
    fun cancelPendingConnection(ownerGeneration: Long) {
        synchronized(stateLock) {
            val request = activeRequest
            if (request == null || request.ownerGeneration != ownerGeneration || hasEstablishedRoute) {
                return
            }
            close()
        }
    }

    /**
     * Returns false for a stale generation or when there is no request. Before a route exists, it
     * also closes the whole client when the owner predicate is missing or false, so callers that
     * only ask get that side effect. Otherwise the request is current while a route is established
     * or the connection deadline has not passed.
     */
    private fun isRequestCurrent(
        requestGeneration: Int
    ): Boolean = synchronized(stateLock) {
        if (generation != requestGeneration || activeRequest == null) return false
        if (!hasEstablishedRoute && isRequestOwnerValid?.invoke() != true) {
            close()
            return false
        }
        hasEstablishedRoute || SystemClock.elapsedRealtime() < connectionDeadlineMillis
    }

    /**
     * Unregistering a callback that is not registered throws. That is logged and ignored, which
     * lets close() and the registration paths release the same callback without coordinating.
     */
    private fun releaseNetworkCallback(
        connectivityManager: ConnectivityManager,
        networkCallback: ConnectivityManager.NetworkCallback
    ) {
        runCatching {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        }.onFailure { error ->
            Log.w(TAG, "event=wifi_callback_release_failed error=${error::class.java.simpleName}")
        }
    }

    /**
     * Ignores stale generations. When the owner predicate fails before a route exists, it closes
     * silently. Otherwise it closes and reports retry text and onUnavailable for the owner
     * generation, which is read before close() clears activeRequest.
     */
    internal fun failRequest(requestGeneration: Int, reason: String) {
        val ownerGeneration = synchronized(stateLock) {
            if (generation != requestGeneration) return
            val request = activeRequest ?: return
            if (!hasEstablishedRoute && isRequestOwnerValid?.invoke() != true) {
                close()
                return
            }
            Log.w(TAG, "event=wifi_connect_failed generation=$requestGeneration reason=$reason")
            request.ownerGeneration.also { close() }
        }
        onStatus(context.getString(R.string.wifi_target_retry))
        onUnavailable(ownerGeneration)
    }

    /**
     * Merges one callback event into the per-network snapshot and starts maybeBind for that
     * network on the IO scope. The bound route is marked as revalidating, and VERIFYING is
     * published, when the snapshot no longer yields it: no candidate, a different local address or
     * endpoint, or a changed default gateway in new link properties.
     */
    internal fun observeNetwork(
        candidate: Network,
        capabilities: NetworkCapabilities?,
        properties: LinkProperties?,
        requestGeneration: Int,
        requireSsidMatch: Boolean,
        sourceStage: NetworkStage
    ) {
        var routeDisappeared = false
        val request = synchronized(stateLock) {
            if (generation != requestGeneration || networkStage != sourceStage) return
            val request = activeRequest ?: return
            val previous = networkObservations[candidate]
            // Each update takes a new revision from the shared counter.
            val nextRevision = ++observationRevision
            // A new NetworkCapabilities is built from the event's capabilities. A null argument
            // keeps the previous capabilities or properties.
            val nextCapabilities = capabilities?.let { NetworkCapabilities(it) }
                ?: previous?.capabilities
            val nextProperties = properties ?: previous?.properties
            val updated = NetworkObservation(nextRevision, nextCapabilities, nextProperties)
            networkObservations[candidate] = updated
            val updatedRoute = routeCandidate(updated, request, requireSsidMatch)
            // Only the bound network of an established route can disappear; the gateway comparison
            // runs only for events that carry link properties.
            routeDisappeared = hasEstablishedRoute && network == candidate &&
                (
                    updatedRoute == null ||
                        updatedRoute.address != localIp ||
                        updatedRoute.endpoint != baseUrl ||
                        (properties != null && gatewayOf(properties) != gatewayOf(previous?.properties))
                    )
            if (routeDisappeared) {
                readyPublication = null
                isRouteRevalidating = true
            }
            request
        }
        if (routeDisappeared) publishPhase(
            requestGeneration,
            HighSpeedConnectionState.VERIFYING,
            sourceStage
        )
        // Every observation schedules a maybeBind; maybeBind itself skips networks that already
        // have a running check.
        routeCheckScope.launch {
            maybeBind(
                candidate,
                request.gateway,
                requestGeneration,
                requireSsidMatch,
                sourceStage
            )
        }
    }

    /**
     * Returns the cached snapshot or, on a miss, queries ConnectivityManager outside the lock. The
     * second lookup under the lock keeps a snapshot that a callback stored meanwhile instead of
     * overwriting it with the queried one.
     */
    internal fun networkObservation(
        candidate: Network,
        connectivityManager: ConnectivityManager
    ): NetworkObservation {
        synchronized(stateLock) { networkObservations[candidate] }?.let { return it }
        val capabilities = connectivityManager.getNetworkCapabilities(candidate)
        val properties = connectivityManager.getLinkProperties(candidate)
        return synchronized(stateLock) {
            networkObservations[candidate] ?: NetworkObservation(
                ++observationRevision,
                capabilities,
                properties
            ).also { networkObservations[candidate] = it }
        }
    }

    /**
     * Derives the route a snapshot offers, or null. It needs Wi-Fi transport and rejects a known
     * SSID or BSSID that differs from the request. An unknown SSID passes only when SSID matching
     * is off or a TLS fingerprint is set. It then needs a site-local IPv4 address, a gateway and
     * an approved HTTP base for that gateway.
     */
    internal fun routeCandidate(
        snapshot: NetworkObservation,
        request: ConnectionRequest,
        requireSsidMatch: Boolean
    ): RouteCandidate? {
        val caps = snapshot.capabilities ?: return null
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return null
        val wifi = caps.transportInfo as? WifiInfo
        // WifiInfo reports an SSID in double quotes, so they are removed; a blank value or the
        // unknown-SSID placeholder counts as not known.
        val observedSsid = wifi?.ssid?.removeSurrounding("\"")
            ?.takeUnless { it.isBlank() || it == "<unknown ssid>" }
        // A known SSID must equal the request's SSID exactly.
        if (observedSsid != null && observedSsid != request.ssid) return null
        val observedBssid = validBssid(wifi?.bssid)
        // BSSIDs are compared only when both sides are valid, so a randomized or missing observed
        // BSSID does not cause a rejection.
        if (request.bssid != null && observedBssid != null && request.bssid != observedBssid) {
            return null
        }
        // With requireSsidMatch and no fingerprint, an unknown SSID is also rejected. With a
        // fingerprint, identity rests on the pinned HTTPS check in verifyRouteHealth.
        if (
            requireSsidMatch &&
            request.fingerprint == null &&
            observedSsid != request.ssid
        ) {
            return null
        }
        val props = snapshot.properties ?: return null
        // Picks the first IPv4 address that isSiteLocalAddress accepts, that is one in 10/8,
        // 172.16/12 or 192.168/16.
        val address = props.linkAddresses.firstOrNull { linkAddress ->
            val address = linkAddress.address
            address is Inet4Address && address.isSiteLocalAddress
        }?.address?.hostAddress ?: return null
        // The default IPv4 route's gateway wins. Without one, the fixed gateway is used only if
        // sameIpv4Subnet accepts it against the local address.
        val gateway = gatewayOf(props) ?: request.gateway?.takeIf { fixedGateway ->
            sameIpv4Subnet(address, fixedGateway)
        } ?: return null
        // A fixed gateway must match whichever gateway was found.
        if (request.gateway != null && gateway != request.gateway) return null
        // The endpoint is the HTTP base on RECEIVER_PORT; an unapproved gateway yields no
        // candidate.
        val endpoint = privateBaseForGateway(gateway) ?: return null
        return RouteCandidate(snapshot.revision, address, gateway, endpoint)
    }

    /**
     * Holds the SPECIFIER-stage callback, which feeds every event to observeNetwork tagged with
     * that stage and with requireSsidMatch equal to hasSpecifier. With a specifier it requests the
     * network; otherwise it only registers a passive callback for the given request.
     */
    private fun listenForWifi(
        connectivityManager: ConnectivityManager,
        fixedGateway: String?,
        requestGeneration: Int,
        hasSpecifier: Boolean,
        request: NetworkRequest
    ) {
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                observeNetwork(network, null, null, requestGeneration, hasSpecifier, NetworkStage.SPECIFIER)
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                observeNetwork(
                    network,
                    networkCapabilities,
                    null,
                    requestGeneration,
                    hasSpecifier,
                    NetworkStage.SPECIFIER
                )
            }

            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                observeNetwork(
                    network,
                    null,
                    linkProperties,
                    requestGeneration,
                    hasSpecifier,
                    NetworkStage.SPECIFIER
                )
            }

            override fun onLost(network: Network) {
                handleNetworkLost(network, requestGeneration = requestGeneration, sourceStage = NetworkStage.SPECIFIER)
            }
        }
        // Only one SPECIFIER callback is kept per generation, and none is kept for an owner that
        // became invalid before a route exists.
        synchronized(stateLock) {
            if (
                generation != requestGeneration ||
                networkStage != NetworkStage.SPECIFIER ||
                callback != null
            ) {
                return
            }
            if (!hasEstablishedRoute && isRequestOwnerValid?.invoke() != true) return
            callback = networkCallback
            specifierSession = hasSpecifier
        }

        try {
            // isStageCurrent may close the client; the stored callback has then already been
            // cleared and nothing is registered.
            if (!isStageCurrent(requestGeneration, NetworkStage.SPECIFIER)) return
            if (hasSpecifier) {
                // requestNetwork asks the system to bring up a matching network, while
                // registerNetworkCallback only observes existing ones.
                connectivityManager.requestNetwork(request, networkCallback)
            } else {
                connectivityManager.registerNetworkCallback(request, networkCallback)
            }
            // The request may have ended during registration. close() would then have unregistered
            // before registration happened, so the callback is released again here.
            if (!isRequestCurrent(requestGeneration)) {
                releaseNetworkCallback(connectivityManager, networkCallback)
                return
            }
            // close() may have replaced the field between the two checks; the callback is then
            // released here as well.
            val registered = synchronized(stateLock) { callback === networkCallback }
            if (!registered) releaseNetworkCallback(connectivityManager, networkCallback)
        } catch (exception: Exception) {
            Log.w(TAG, "event=wifi_request_failed error=${exception::class.java.simpleName}")
            failRequest(requestGeneration, "request_failed")
        }
    }

    /**
     * Emits CONNECTED only for the same generation and stage, and only if the publication
     * identified by readyKey is still the latest and the route is neither revalidating nor lost.
     */
    private fun publishReady(
        requestGeneration: Int,
        sourceStage: NetworkStage,
        readyKey: Any
    ) {
        val ownerGeneration = synchronized(stateLock) {
            if (generation != requestGeneration || networkStage != sourceStage) return
            if (readyPublication !== readyKey || isRouteRevalidating || !hasEstablishedRoute) {
                return
            }
            activeRequest?.ownerGeneration ?: return
        }
        onPhase(ownerGeneration, HighSpeedConnectionState.CONNECTED)
    }

    /**
     * Filters a phase before reporting it with the owner's generation. It drops phases for another
     * generation or stage, and in the EXISTING stage anything but DISCONNECTED once the window
     * ended without a route. It also drops CONNECTED unless a publication stands, anything but
     * DISCONNECTED for an invalid owner before a route exists, and SEARCHING or CONNECTING while
     * any route check runs, so those do not override VERIFYING.
     */
    private fun publishPhase(
        requestGeneration: Int,
        state: HighSpeedConnectionState,
        sourceStage: NetworkStage
    ) {
        val ownerGeneration = synchronized(stateLock) {
            if (generation != requestGeneration || networkStage != sourceStage) return
            if (
                state != HighSpeedConnectionState.DISCONNECTED &&
                sourceStage == NetworkStage.EXISTING &&
                !hasEstablishedRoute &&
                SystemClock.elapsedRealtime() >= existingRouteDeadlineMillis
            ) {
                return
            }
            val request = activeRequest ?: return
            if (
                state == HighSpeedConnectionState.CONNECTED &&
                (readyPublication == null || isRouteRevalidating || !hasEstablishedRoute)
            ) {
                return
            }
            if (
                state != HighSpeedConnectionState.DISCONNECTED &&
                !hasEstablishedRoute &&
                isRequestOwnerValid?.invoke() != true
            ) {
                return
            }
            if (
                state in setOf(
                    HighSpeedConnectionState.SEARCHING,
                    HighSpeedConnectionState.CONNECTING
                ) && routeChecks.isNotEmpty()
            ) {
                return
            }
            request.ownerGeneration
        }
        onPhase(ownerGeneration, state)
    }

    /**
     * Starts the verification job for network n or defers to one already running. A network with
     * no candidate is ignored unless it is the bound one, whose changed or missing route starts a
     * revalidation; an unchanged bound route needs nothing. The job's completion handler decides
     * whether to run again and which waiting phase to report.
     */
    internal fun maybeBind(
        n: Network,
        fixedGateway: String?,
        requestGeneration: Int,
        requireSsidMatch: Boolean,
        sourceStage: NetworkStage,
    ) {
        if (!isStageCurrent(requestGeneration, sourceStage)) return
        val request = synchronized(stateLock) { activeRequest } ?: return
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        val observed = networkObservation(n, cm)
        val candidate = routeCandidate(observed, request, requireSsidMatch)
        var isEstablishedRevalidation = false
        var hasExistingCheck = false
        // The candidate was computed outside the lock, so generation, request identity and stage
        // are checked again; while a route is bound, every other network is ignored.
        synchronized(stateLock) {
                if (
                    generation != requestGeneration ||
                    activeRequest !== request ||
                    networkStage !== sourceStage ||
                    hasEstablishedRoute && network != n
                ) {
                    return
                }
                isEstablishedRevalidation = hasEstablishedRoute && network == n
                // A revalidation continues even without a candidate, so that it can fail and close
                // the route.
                if (!isEstablishedRevalidation && candidate == null) return
                if (
                    isEstablishedRevalidation &&
                    candidate != null &&
                    !isRouteRevalidating &&
                    baseUrl == candidate.endpoint &&
                    localIp == candidate.address
                ) {
                    return
                }
                // Recorded even when a check is already running, so that check's completion
                // handler sees the newest address and can run again.
                pendingRouteAddresses[n] = candidate?.let { "${it.address}|${it.gateway}" }.orEmpty()
                hasExistingCheck = routeChecks.containsKey(n)
                if (isEstablishedRevalidation) {
                    readyPublication = null
                    isRouteRevalidating = true
                }
            }
        // A running job picks up the change through its completion handler, so only the VERIFYING
        // phase is announced now.
        if (hasExistingCheck) {
            if (isEstablishedRevalidation) {
                publishPhase(requestGeneration, HighSpeedConnectionState.VERIFYING, sourceStage)
            }
            return
        }
        // A revalidation gets 10 s from now, while a first binding is limited by the connection
        // deadline.
        val verificationDeadline =
            if (isEstablishedRevalidation) {
                    SystemClock.elapsedRealtime() + ROUTE_REVALIDATION_TIMEOUT_MS
                } else {
                    synchronized(stateLock) { connectionDeadlineMillis }
                }

        // Started lazily so it is registered in routeChecks before it can run or complete.
        val routeCheck =
            routeCheckScope.launch(start = CoroutineStart.LAZY) {
                if (
                    !isRouteValidationCurrent(
                        n,
                        request,
                        requestGeneration,
                        sourceStage,
                        isEstablishedRevalidation
                    )
                ) {
                    return@launch
                }
                // VERIFYING is published only when a health probe will actually run.
                if (isEstablishedRevalidation || request.fingerprint != null) {
                    publishPhase(requestGeneration, HighSpeedConnectionState.VERIFYING, sourceStage)
                }
                var isReady = false
                var attempt = 0
                // Up to three verification passes run, all before the deadline and only while the
                // validation is still current.
                while (
                    attempt < ROUTE_VERIFY_MAX_ATTEMPTS &&
                        SystemClock.elapsedRealtime() < verificationDeadline &&
                        isRouteValidationCurrent(
                            n,
                            request,
                            requestGeneration,
                            sourceStage,
                            isEstablishedRevalidation
                        )
                ) {
                    val observedCandidate =
                        routeCandidate(networkObservation(n, cm), request, requireSsidMatch)
                    // With no candidate yet, it waits up to 500 ms (at least 1 ms) for more
                    // callback data without using up an attempt.
                    if (observedCandidate == null) {
                        val wait =
                            minOf(
                                ROUTE_VERIFY_RETRY_MS,
                                (verificationDeadline - SystemClock.elapsedRealtime()).coerceAtLeast(1L)
                            )
                        delay(wait)
                        continue
                    }
                    val addressIdentity = observedCandidate.address + "|" + observedCandidate.gateway
                    // Recorded so that the publication check below can tell whether a newer
                    // observation arrived during the probe.
                    synchronized(stateLock) { pendingRouteAddresses[n] = addressIdentity }
                    // Only real verification passes count, so at most
                    // ROUTE_VERIFY_MAX_ATTEMPTS health checks run per job.
                    attempt++
                    val verified =
                        if (request.fingerprint != null || isEstablishedRevalidation) {
                            // With a fingerprint, the probe goes to the pinned cast base;
                            // otherwise it goes to the candidate's own HTTP endpoint.
                            verifyRouteHealth(
                                candidate = n,
                                request = request,
                                requestGeneration = requestGeneration,
                                sourceStage = sourceStage,
                                verificationDeadlineMillis = verificationDeadline,
                                isEstablishedRevalidation = isEstablishedRevalidation,
                                castBase = request.castBase ?: observedCandidate.endpoint,
                                fingerprint = request.fingerprint,
                                controlToken = request.controlToken
                            )
                        } else {
                            // A first binding without a fingerprint is accepted on the candidate
                            // alone, with no network probe.
                            true
                        }
                    if (verified) {
                        // A new object for each publication, used as the identity token in
                        // readyPublication.
                        val publication = Any()
                        // Publish only if the route still matches what was just verified.
                        val published =
                            synchronized(stateLock) {
                                // The route is recomputed from the cached snapshot under the lock,
                                // so a change observed during the probe prevents publication.
                                val latest = networkObservations[n]?.let {
                                    routeCandidate(it, request, requireSsidMatch)
                                }
                                // Publication also fails once the verification deadline has
                                // passed, or the connection deadline for a first binding, or when
                                // another observation replaced the pending address.
                                if (
                                    !isRouteValidationCurrent(
                                        n,
                                        request,
                                        requestGeneration,
                                        sourceStage,
                                        isEstablishedRevalidation
                                    ) ||
                                        SystemClock.elapsedRealtime() >= verificationDeadline ||
                                    !isEstablishedRevalidation &&
                                    SystemClock.elapsedRealtime() >= connectionDeadlineMillis ||
                                    latest?.address != observedCandidate.address ||
                                    latest?.gateway != observedCandidate.gateway ||
                                    latest?.endpoint != observedCandidate.endpoint ||
                                    pendingRouteAddresses[n] != addressIdentity
                                ) {
                                    false
                                } else {
                                    // Publishing sets the bound network and endpoint together and
                                    // removes both the connection and scan timeouts, so neither
                                    // can fail the request after success.
                                    network = n
                                    hasEstablishedRoute = true
                                    isRouteRevalidating = false
                                    readyPublication = publication
                                    existingRouteResult?.complete(true)
                                    baseUrl = latest?.endpoint
                                    localIp = latest?.address
                                    connectionTimeout?.let(mainHandler::removeCallbacks)
                                    connectionTimeout = null
                                    scanTimeout?.let(mainHandler::removeCallbacks)
                                    scanTimeout = null
                                    true
                                }
                            }
                        if (published) {
                            isReady = true
                            Log.i(
                                "AirPushHotspot",
                                "event=wifi_route_ready network=$n generation=$requestGeneration tls=${request.fingerprint != null} revalidated=$isEstablishedRevalidation"
                            )
                            // publishReady re-checks readyPublication, so a revalidation that
                            // started in between suppresses CONNECTED and the ready text.
                            publishReady(requestGeneration, sourceStage, publication)
                            if (synchronized(stateLock) { readyPublication === publication && !isRouteRevalidating }) {
                                onStatus(context.getString(R.string.privacy_wifi_high_speed_ready))
                            }
                            break
                        }
                    }
                    // After a failed pass, it waits up to 500 ms, but never past the deadline,
                    // before the next attempt.
                    if (attempt < ROUTE_VERIFY_MAX_ATTEMPTS) {
                        val remaining = verificationDeadline - SystemClock.elapsedRealtime()
                        if (remaining <= 0L) break
                        delay(minOf(ROUTE_VERIFY_RETRY_MS, remaining))
                    }
                }
                // A revalidation that ends without success closes the client and reports
                // onUnavailable, unless the route was already replaced or lost.
                if (!isReady && isEstablishedRevalidation) {
                    val failedOwner =
                        synchronized(stateLock) {
                            if (
                                !isRouteValidationCurrent(
                                    n,
                                    request,
                                    requestGeneration,
                                    sourceStage,
                                    true
                                )
                            ) {
                                return@launch
                            }
                            Log.w(
                                "AirPushHotspot",
                                "event=wifi_route_revalidation_failed generation=$requestGeneration"
                            )
                            close()
                            request.ownerGeneration
                        }
                    onUnavailable(failedOwner)
                }
            }
        // Another maybeBind may have registered a job for the same network meanwhile; this job is
        // then cancelled before it starts.
        synchronized(stateLock) {
            if (
                generation != requestGeneration ||
                networkStage !== sourceStage ||
                activeRequest !== request ||
                hasEstablishedRoute && network != n ||
                routeChecks.containsKey(n)
            ) {
                routeCheck.cancel()
                return
            }
            routeChecks[n] = routeCheck
            if (isEstablishedRevalidation) {
                isRouteRevalidating = true
            }
        }
        // Runs whenever the job ends, including by cancellation. It removes the job if it is still
        // registered, then decides on a recheck and a waiting phase.
        routeCheck.invokeOnCompletion {
            var shouldRecheck = false
            val phase =
                synchronized(stateLock) {
                    if (routeChecks[n] === routeCheck) {
                        routeChecks.remove(n)
                        val pendingAddress = pendingRouteAddresses.remove(n)
                        // Recheck when the address seen last differs from the published route.
                        shouldRecheck =
                            generation == requestGeneration &&
                                activeRequest === request &&
                                network == n &&
                                hasEstablishedRoute &&
                                pendingAddress != null &&
                                if (isRouteRevalidating) {
                                    true
                                } else {
                                    // For a settled route, a recheck runs only when the pending
                                    // address and gateway differ from the published local address
                                    // and endpoint host. For example, a pending address a with
                                    // gateway g against a published local address b triggers one.
                                    pendingAddress != "$localIp|${baseUrl?.let(Uri::parse)?.host}"
                                }
                    }
                    // With no route and no checks left in the same stage, it reports what the
                    // request still waits on: the specifier callback, the scan, or PREPARING when
                    // neither exists.
                    if (
                        generation != requestGeneration ||
                        networkStage !== sourceStage ||
                        hasEstablishedRoute ||
                        routeChecks.isNotEmpty()
                    ) {
                        null
                    } else {
                        when {
                            callback != null -> HighSpeedConnectionState.CONNECTING
                            scanReceiver != null -> HighSpeedConnectionState.SEARCHING
                            else -> HighSpeedConnectionState.PREPARING
                        }
                    }
                }
            phase?.let { publishPhase(requestGeneration, it, sourceStage) }
            // The recheck runs after the lock has been released.
            if (shouldRecheck) {
                maybeBind(n, fixedGateway, requestGeneration, requireSsidMatch, sourceStage)
            }
        }
        routeCheck.start()
    }

    /**
     * For a revalidation, current means the same generation, stage and request instance, with the
     * route still bound to this network. A first binding additionally needs a valid owner, a
     * connection deadline that has not passed and, in the EXISTING stage, an existing-route window
     * that is still open.
     */
    internal fun isRouteValidationCurrent(
        candidate: Network,
        request: ConnectionRequest,
        requestGeneration: Int,
        sourceStage: NetworkStage,
        isEstablishedRevalidation: Boolean,
    ): Boolean =
        synchronized(stateLock) {
            generation == requestGeneration &&
                networkStage === sourceStage &&
                activeRequest === request &&
                if (isEstablishedRevalidation) {
                    hasEstablishedRoute && network == candidate
                } else {
                    isRequestOwnerValid?.invoke() == true &&
                        SystemClock.elapsedRealtime() < connectionDeadlineMillis &&
                        (sourceStage != NetworkStage.EXISTING ||
                            SystemClock.elapsedRealtime() < existingRouteDeadlineMillis)
                }
        }

    /**
     * Probes the candidate network with one GET bound to it: /health for plain routes, or
     * /cast/v1/state with a bearer token over pinned HTTPS when a fingerprint is given. Returns
     * true only for a 2xx answer whose JSON has ok set to true or contains a state key, read while
     * the probe is still current. Any exception gives false.
     */
    internal fun verifyRouteHealth(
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
        // A revalidation is limited only by its own verification deadline.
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
        // The probe deadline is the earliest of the verification deadline, the connection or
        // existing-route deadline and 3 s from now; with 8 s and 20 s left, it is 3 s.
        val deadline = minOf(
            verificationDeadlineMillis,
            minOf(connectionDeadline, SystemClock.elapsedRealtime() + HEALTH_CHECK_TIMEOUT_MS)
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
            // Network.openConnection binds the connection to that network rather than to the
            // default one.
            val connection = candidate.openConnection(URL("$castBase$path")) as HttpURLConnection
            val probe = HealthRequest(connection)
            health = probe
            // The probe is registered only while still current, which lets retireExistingStage and
            // close() disconnect it.
            val accepted = synchronized(stateLock) {
                isRouteValidationCurrent(
                    candidate = candidate,
                    request = request,
                    requestGeneration = requestGeneration,
                    sourceStage = sourceStage,
                    isEstablishedRevalidation = isEstablishedRevalidation
                ) && healthRequests.add(probe)
            }
            if (!accepted) return false
            if (fingerprint != null) {
                // A non-HTTPS connection or a malformed token fails the probe before any request
                // is sent.
                val secureConnection = connection as? HttpsURLConnection ?: return false
                if (controlToken?.matches(Regex("[0-9a-f]{64}")) != true) return false
                CastTls.applyPinnedHttps(secureConnection, fingerprint)
                secureConnection.setRequestProperty("Authorization", "Bearer $controlToken")
            }
            connection.requestMethod = "GET"
            connection.instanceFollowRedirects = false
            val remaining = deadline - SystemClock.elapsedRealtime()
            if (remaining <= 0) return false
            // HttpURLConnection treats 0 as no timeout, so the remaining time is clamped to at
            // least 1 ms.
            connection.connectTimeout = remaining.toInt().coerceAtLeast(1)
            connection.readTimeout = remaining.toInt().coerceAtLeast(1)
            // The watchdog runs immediately and then every 50 ms, and cancels the probe as soon as
            // it stops being active.
            deadlineTask = HEALTH_DEADLINES.scheduleAtFixedRate({
                if (!isActive(probe)) probe.cancel()
            }, 0, HEALTH_CANCEL_CHECK_MS, TimeUnit.MILLISECONDS)
            // Reading responseCode performs the request and waits for the response headers.
            if (!isActive(probe) || connection.responseCode !in 200..299) return false
            val body = readLimitedResponse(connection.inputStream, isActive = {
                isActive(probe)
            })
            isActive(probe) &&
                if (fingerprint == null) JSONObject(body).optBoolean("ok", false) else JSONObject(body).has("state")
        } catch (error: Exception) {
            Log.w(
                "AirPushHotspot",
                "event=wifi_route_tls_failed generation=$requestGeneration error=${error::class.java.simpleName}"
            )
            false
        } finally {
            // The watchdog and the probe are released on every exit, including the early returns.
            deadlineTask?.cancel(false)
            health?.let { current ->
                synchronized(stateLock) { healthRequests.remove(current) }
                current.cancel()
            }
        }
    }

    /**
     * Normalizes a BSSID to lowercase and accepts only six colon-separated hex pairs; anything
     * else, including null, gives null.
     */
    private fun validBssid(raw: String?): String? {
        val value = raw.orEmpty().lowercase()
        if (!value.matches(Regex("(?:[0-9a-f]{2}:){5}[0-9a-f]{2}"))) return null
        // unspecified/randomized 值一律视为未知。
        if (value == "00:00:00:00:00:00" || value == "02:00:00:00:00:00") return null
        // The low bit of the first octet marks a multicast address. "aa" is 170, which is even and
        // passes, while "01" is odd and is rejected.
        if (value.substring(0, 2).toInt(16) and 1 != 0) return null
        return value
    }

    // 檢查目前連線的 SSID 是否就是目標 hotspot。
    @Suppress("DEPRECATION")
    private fun matchesTargetSsid(wm: WifiManager): Boolean {
        // With no target it returns false; otherwise it compares the connected SSID, with
        // surrounding quotes removed, to targetSsid.
        val expected = synchronized(stateLock) { targetSsid } ?: return false
        val current = wm.connectionInfo?.ssid?.removeSurrounding("\"").orEmpty()
        return current == expected
    }

    // 以舊版 WifiConfiguration API 新增或更新設定並連上目標 hotspot。
    @Suppress("DEPRECATION")
    private fun connectViaLegacyWifiConfig(wm: WifiManager, ssid: String, passphrase: String): Boolean {
        // WifiConfiguration takes the SSID and passphrase wrapped in double quotes. A blank
        // passphrase configures an open network.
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
        // An existing configuration with the same quoted SSID is updated in place; otherwise a new
        // one is added. A negative id means the platform refused.
        val existingId = wm.configuredNetworks?.firstOrNull { it.SSID == quoted }?.networkId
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
        // The device disconnects first, enableNetwork with true disables the other configured
        // networks, and reconnect then joins. The result reported is the one from enableNetwork.
        wm.disconnect()
        val enabled = wm.enableNetwork(netId, true)
        wm.reconnect()
        Log.i("AirPushHotspot", "event=wifi_system_connect ssid=$ssid netId=$netId enabled=$enabled")
        return enabled
    }

    // 改用给定网关的直连路由，并清除进行中的 Wi-Fi 请求。
    fun useDirectRoute(gateway: String, localIp: String?, ownerGeneration: Long, ssid: String?, controlToken: String?) {
        // Switches to a route over the default network. An approved base becomes probedBaseUrl,
        // the request and bound network are dropped, and the generation increments so that route
        // checks and callbacks of the old request stop. CONNECTED is reported right away without a
        // probe.
        val base = privateBaseForGateway(gateway)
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
            // releaseWifiReceiver re-enters the held lock.
            wifiStateReceiver?.let(::releaseWifiReceiver)
            activeRequest = null
            isRequestOwnerValid = null
            hasEstablishedRoute = false
            isRouteRevalidating = false
            pendingRouteAddresses.clear()
            networkObservations.clear()
            readyPublication = null
            generation += 1
            oldCallback = callback
            callback = null
            network = null
            baseUrl = null
            probedBaseUrl = base
            targetSsid = ssid
            directControlToken = controlToken
            // A missing or non-private address leaves localIp null, and isReady and readyRoute
            // both require it.
            this.localIp = localIp?.takeIf { PrivacyNetworkPolicy.isPrivateIpv4Address(it) }
        }
        // The old callback is unregistered after the lock has been released; other work of the old
        // generation sees the new generation and drops out.
        oldCallback?.let { releaseNetworkCallback(manager, it) }
        onPhase(ownerGeneration, HighSpeedConnectionState.CONNECTED)
        onStatus(context.getString(R.string.privacy_wifi_high_speed_ready))
    }

    /**
     * Stops everything: it clears all request and route state, bumps the generation and cancels
     * probes, route checks, the preparation job, the scan, receivers and transfers. It may be
     * called while stateLock is already held, as cancelPendingConnection, isRequestCurrent and
     * failRequest do.
     */
    fun close() {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callbackToRelease: ConnectivityManager.NetworkCallback?
        val existingCallbackToRelease: ConnectivityManager.NetworkCallback?
        val healthRequestsToCancel: List<HealthRequest>
        val pendingChecks: List<Job>
        val preparation: Job?
        val transfersToCancel: List<TransferRequest>
        // Snapshot and reset everything under the lock, then release callbacks and cancel work
        // after it, so that the canceled code can take `stateLock` itself.
        synchronized(stateLock) {
            healthRequestsToCancel = healthRequests.toList()
            healthRequests.clear()
            pendingChecks = routeChecks.values.toList()
            routeChecks.clear()
            preparation = networkPreparation
            networkPreparation = null
            // Cancelling the deferred ends any wait on it.
            existingRouteResult?.cancel(); existingRouteResult = null
            // A zero window makes every EXISTING-stage check fail at once.
            existingRouteDeadlineMillis = 0L
            existingCallbackToRelease = existingNetworkCallback; existingNetworkCallback = null
            scanTimeout?.let(mainHandler::removeCallbacks); scanTimeout = null
            // releaseScan and releaseWifiReceiver re-enter this lock and also unregister their
            // receivers.
            scanReceiver?.let(::releaseScan)
            transfersToCancel = uploadRequests.toList() + textRequests.toList()
            uploadRequests.clear()
            textRequests.clear()
            generation += 1
            callbackToRelease = callback
            callback = null
            network = null; baseUrl = null; probedBaseUrl = null; targetSsid = null; localIp = null
            specifierSession = false; activeRequest = null; directControlToken = null
            isRequestOwnerValid = null
            hasEstablishedRoute = false; isRouteRevalidating = false
            pendingRouteAddresses.clear()
            networkObservations.clear()
            readyPublication = null
            // Cleared so that the next connect() can start its own network request.
            hasStartedNetworkRequest = false
            connectionTimeout?.let(mainHandler::removeCallbacks)
            connectionTimeout = null
            wifiStateReceiver?.let(::releaseWifiReceiver)
        }
        callbackToRelease?.let { releaseNetworkCallback(connectivityManager, it) }
        existingCallbackToRelease?.let { releaseNetworkCallback(connectivityManager, it) }
        pendingChecks.forEach { it.cancel() }
        preparation?.cancel()
        // Probe disconnects run on the separate single-thread executor rather than on the thread
        // that called close().
        healthRequestsToCancel.forEach { healthRequest ->
            healthCloseDeadlines.execute {
                healthRequest.cancel()
            }
        }
        // Transfers are cancelled on the IO scope, each in its own coroutine.
        transfersToCancel.forEach { request ->
            routeCheckScope.launch { request.cancel() }
        }
    }

    /**
     * Snapshot of the usable route, or null while revalidating or without a local address. The
     * bound endpoint is preferred over a probed one, and its host must be a private IPv4 address.
     * Because generation and Network are fields of the data class, a close(), a direct route or a
     * different bound network makes an older snapshot unequal.
     */
    internal fun readyRoute(): ReadyRoute? = synchronized(stateLock) {
        if (isRouteRevalidating) return null
        val readyLocalIp = localIp ?: return null
        val baseUrlToInspect = if (network != null && baseUrl != null) baseUrl else probedBaseUrl
        val readyGateway = (baseUrlToInspect?.let(Uri::parse)?.host)?.takeIf {
            PrivacyNetworkPolicy.isPrivateIpv4Address(it)
        } ?: return null
        // The token comes from the active request, or from the direct route when there is no
        // request.
        ReadyRoute(
            generation,
            network,
            readyGateway,
            readyLocalIp,
            targetSsid,
            activeRequest?.controlToken ?: directControlToken,
        )
    }

    /**
     * Hands an established, unchanged route to a new owner generation by storing a copy of the
     * request. Route checks that captured the previous instance then see themselves as stale.
     */
    internal fun retainEstablishedOwner(expectedRoute: ReadyRoute, ownerGeneration: Long): Boolean = synchronized(stateLock) {
        // readyRoute() re-enters `stateLock`, which synchronized allows on the same thread.
        if (readyRoute() != expectedRoute || !hasEstablishedRoute) return false
        val request = activeRequest ?: return false
        activeRequest = request.copy(ownerGeneration = ownerGeneration)
        true
    }

    /**
     * Runs a one-off identity check for the bound network of expectedRoute and returns the result
     * of await. The async job is registered in routeChecks for that network, so maybeBind will not
     * start a parallel check meanwhile. Afterwards the owner generation moves to ownerGeneration
     * if the route is still bound to the same request. maybeBind then runs again if the route
     * started revalidating or its address changed during the check.
     */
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
        val reportedStage: NetworkStage
        synchronized(stateLock) {
            if (readyRoute() != expectedRoute || !hasEstablishedRoute || routeChecks.containsKey(candidate)) {
                return false
            }
            request = activeRequest ?: return false
            reportedStage = networkStage
        }
        // The check is limited to 10 s from now, or to the caller's deadline if that is earlier.
        val checkDeadline = min(deadlineMillis, SystemClock.elapsedRealtime() + 10_000L)
        val check = routeCheckScope.async(start = CoroutineStart.LAZY) {
            refreshPinnedIdentityCheck(
                connectivityManager,
                candidate,
                expectedRoute,
                request,
                ownerGeneration,
                checkDeadline,
                reportedStage,
                castBase,
                fingerprint,
                controlToken,
            )
        }
        // Re-checked under the lock because the route could change while the job was being
        // created.
        synchronized(stateLock) {
            if (readyRoute() != expectedRoute || activeRequest !== request || routeChecks.containsKey(candidate)) {
                check.cancel()
                return false
            }
            routeChecks[candidate] = check
        }
        check.start()
        try {
            // A cancelled caller leaves through finally, which cancels the job; cancel has no
            // effect on a job that already finished.
            return check.await()
        } finally {
            check.cancel()
            var shouldRecheckOwner = false
            synchronized(stateLock) {
                if (routeChecks[candidate] === check) {
                    routeChecks.remove(candidate)
                    val pendingRoute = pendingRouteAddresses.remove(candidate)
                    // The owner update happens whatever the check returned, as long as generation,
                    // network and request instance are unchanged.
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
            if (shouldRecheckOwner) {
                // Rebinding uses the stage captured before the check, and requires an SSID match
                // unless the route came from a specifier request.
                maybeBind(candidate, request.gateway, expectedRoute.generation, !specifierSession, reportedStage)
            }
        }
    }

    /**
     * True only if a route is ready at the given gateway; a blank SSID or BSSID skips that
     * comparison. The BSSID is compared case-insensitively with the request's, so with no active
     * request a non-blank BSSID never matches.
     */
    internal fun matchesReadyEndpoint(gateway: String, ssid: String?, bssid: String?): Boolean =
        synchronized(stateLock) {
            val route = readyRoute() ?: return false
            route.gateway == gateway &&
                (ssid.isNullOrBlank() || route.ssid == ssid) &&
                (bssid.isNullOrBlank() || activeRequest?.bssid.equals(bssid, ignoreCase = true))
        }

    /**
     * Ready means not revalidating, a known local address, and either a bound network with its
     * endpoint or a probed base.
     */
    fun isReady(): Boolean = synchronized(stateLock) {
        !isRouteRevalidating && localIp != null && ((network != null && baseUrl != null) || probedBaseUrl != null)
    }

    internal val isRevalidating: Boolean get() = synchronized(stateLock) { isRouteRevalidating }
    fun hasBoundNetwork(): Boolean = synchronized(stateLock) { network != null && baseUrl != null }

    /**
     * Reads `/health` from [gateway] over the default network and records the gateway's base
     * URL when it answers `ok`. The gateway is validated to a private host literal, and
     * redirects are not followed.
     */
    fun probeDefaultNetwork(gateway: String): Boolean {
        // The probe uses the default network with 1.5 s connect and read timeouts; any failure
        // leaves ready false.
        val base = privateBaseForGateway(gateway) ?: return false
        var ready = false
        var connection: HttpURLConnection? = null
        try {
            val url = URL("$base/health")
            val candidate = url.openConnection() as HttpURLConnection
            connection = candidate
            candidate.requestMethod = "GET"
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
        // A failed probe clears probedBaseUrl, including one set by useDirectRoute; the local
        // address is replaced only when a new one was found.
        synchronized(stateLock) {
            probedBaseUrl = if (ready) base else null
            if (phoneIp != null) localIp = phoneIp
        }
        return ready
    }

    /** The private IPv4 address this device would use to reach [gateway], or null. */
    private fun routeLocalIpv4(gateway: String): String? {
        // Connecting a UDP socket sends no packet but makes the system choose a route and local
        // address, which is read back. Only private IPv4 results are kept, and any error gives
        // null.
        return try {
            DatagramSocket().use { socket ->
                socket.connect(InetAddress.getByName(gateway), RECEIVER_PORT)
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
        // Unlike readyRoute, readyEndpoint does not look at revalidation or the local address. The
        // probe is a single GET with 1.5 s timeouts and no watchdog, and success needs a 2xx
        // answer with ok set to true.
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
        // The route snapshot is taken first, and each later check compares against it, so a change
        // of route cancels the probe.
        val startedAt = SystemClock.elapsedRealtime()
        if (startedAt >= deadlineMillis || isCancelled()) return false
        val route = readyRoute() ?: return false
        // The whole request is bounded to at most 3 s from the start.
        val absoluteDeadlineAt = minOf(deadlineMillis, startedAt + HEALTH_CHECK_TIMEOUT_MS)
        val base = privateBaseForGateway(route.gateway) ?: return false
        var request: HealthRequest? = null
        var deadline: ScheduledFuture<*>? = null
        // release() may run more than once, through explicit calls and finally. Removing from the
        // set is idempotent, and HealthRequest.cancel acts only once.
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
            // The probe is registered only if the route is still the same one, so that close() can
            // disconnect it.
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
            // Connect and read timeouts are each 1.5 s, or the remaining time if less; with 900 ms
            // left, both are 900 ms.
            val connectTimeout = minOf(1500L, remainingAtStart)
            candidate.connectTimeout = connectTimeout.toInt().coerceAtLeast(1)
            candidate.readTimeout = connectTimeout.toInt().coerceAtLeast(1)
            fun requestRemainsAcceptable(): Boolean =
                    !owned.isClosed.get() && !isCancelled() &&
                            SystemClock.elapsedRealtime() < absoluteDeadlineAt && readyRoute() == route
            // Exceptions from the check are caught and cancel the probe, because
            // ScheduledThreadPoolExecutor does not run a periodic task again after it throws.
            deadline = HEALTH_DEADLINES.scheduleAtFixedRate(
                    {
                        try {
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
                    HEALTH_CANCEL_CHECK_MS,
                    TimeUnit.MILLISECONDS,
            )
            if (!requestRemainsAcceptable()) {
                release()
                return false
            }
            val status = candidate.responseCode
            if (!requestRemainsAcceptable() || status !in 200..299) {
                release()
                return false
            }
            // The body read stops with an exception as soon as the request is no longer
            // acceptable.
            val body = readLimitedResponse(candidate.inputStream, ::requestRemainsAcceptable)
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

    /**
     * Probes /transfer/v1/health over the pinned HTTPS connection of a transfer endpoint. Status
     * 404, 401 or 403, a body that is not JSON, a missing or different recv_tls_v, a non-boolean
     * ok and any SSLException all raise TransferTlsException; other failures return false.
     */
    @Throws(TransferTlsException::class)
    internal fun ping(endpoint: TransferEndpoint, deadlineMillis: Long, isCancelled: () -> Boolean): Boolean {
        if (!isTransferCurrent(endpoint) || isCancelled()) return false

        var request: HealthRequest? = null
        var deadlineTask: ScheduledFuture<*>? = null
        // Each probe lasts at most 3 s, or less if the caller's deadline is nearer.
        val healthDeadline = minOf(deadlineMillis, SystemClock.elapsedRealtime() + HEALTH_CHECK_TIMEOUT_MS)

        fun release() {
            deadlineTask?.cancel(false)
            request?.let { owned ->
                synchronized(stateLock) { healthRequests.remove(owned) }
                owned.cancel()
            }
        }

        try {
            // openTransferConnection itself throws TransferTlsException for an endpoint that fails
            // its checks.
            val connection = openTransferConnection(endpoint, "/health")
            val owned = HealthRequest(connection)
            request = owned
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
            // finally still releases the probe on this return.
            if (remaining <= 0L) return false
            connection.connectTimeout = minOf(1500L, remaining).toInt().coerceAtLeast(1)
            connection.readTimeout = minOf(1500L, remaining).toInt().coerceAtLeast(1)
            // Watchdog that aborts the request as soon as the probe is no longer active.
            deadlineTask = HEALTH_DEADLINES.scheduleAtFixedRate(
                {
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
                HEALTH_CANCEL_CHECK_MS,
                TimeUnit.MILLISECONDS,
            )
            fun isHealthActive(): Boolean =
                !owned.isClosed.get() &&
                    !isCancelled() &&
                    isTransferCurrent(endpoint) &&
                    SystemClock.elapsedRealtime() < healthDeadline
            val status = connection.responseCode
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
            // JSON numbers can be parsed as Int or Long, so both forms of 1 are accepted.
            val version = payload.opt("recv_tls_v")
            if (version != 1 && version != 1L) throw TransferTlsException()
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

    /**
     * Streams input as an application/octet-stream POST of exactly size bytes to
     * /transfer/v1/upload. Returns true only for a 2xx answer whose JSON ok is the boolean true.
     * Status 401, 403 or 404, and an SSLException not caused by cancellation, raise
     * TransferTlsException; other failures give false. Once the TransferRequest exists, every exit
     * cancels it, which also closes input.
     */
    @Throws(TransferTlsException::class)
    internal fun upload(
        name: String,
        size: Long,
        input: InputStream,
        onProgress: (Long, Long) -> Unit,
        isCancelled: () -> Boolean,
        endpoint: TransferEndpoint
    ): Boolean {
        // A negative size is refused, since fixed-length streaming needs the exact byte count.
        if (size < 0L) {
            onStatus(context.getString(R.string.hotspot_size_unknown))
            return false
        }
        if (!isTransferCurrent(endpoint) || isCancelled()) return false
        var connection: HttpsURLConnection? = null
        var request: TransferRequest? = null
        try {
            connection = openTransferConnection(endpoint, "/upload")
            // On an idle timeout, the request is cancelled on the IO scope rather than on the
            // timer thread.
            val managedRequest = TransferRequest(connection, input, "upload") { expiredRequest ->
                routeCheckScope.launch { expiredRequest.cancel() }
            }
            request = managedRequest
            // Registration lets cancelUploads and close() cancel the upload; a route change or
            // caller cancellation before this point ends it.
            val registered = synchronized(stateLock) {
                isTransferCurrent(endpoint) && !isCancelled() && uploadRequests.add(managedRequest)
            }
            if (!registered) {
                managedRequest.cancel()
                return false
            }
            fun requestCancelled(): Boolean {
                return request?.isClosed?.get() == true || isCancelled() || !isTransferCurrent(endpoint)
            }
            if (requestCancelled()) return false
            val activeRequest = request ?: return false
            // The 30 s idle clock starts before connecting; each written chunk and each response
            // read pushes it back.
            activeRequest.startDeadline()
            connection.requestMethod = "POST"
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 5_000
            connection.readTimeout = 60_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/octet-stream")
            // The filename is form-encoded with URLEncoder, so "a b.txt" is sent as "a+b.txt".
            connection.setRequestProperty("X-Filename", URLEncoder.encode(name, "UTF-8"))
            // Fixed-length streaming sends Content-Length, and exactly size bytes must then be
            // written.
            connection.setFixedLengthStreamingMode(size)
            // Reads of up to 256 KiB are written in 16 KiB pieces, so one full read records
            // progress 16 times.
            connection.outputStream.use { output ->
                val buffer = ByteArray(BUFFER_SIZE)
                var sent = 0L
                onProgress(0, size)
                while (true) {
                    // Cancellation is checked both before and after the blocking read.
                    if (requestCancelled()) throw InterruptedIOException("cancelled")
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (requestCancelled()) throw InterruptedIOException("cancelled")
                    writeTransferBytes(
                        output,
                        buffer,
                        0,
                        read,
                        activeRequest
                    ) { requestCancelled() }
                    sent += read
                    if (!requestCancelled()) onProgress(sent, size)
                }
            }
            if (requestCancelled()) return false
            return when (val responseCode = connection.responseCode) {
                403, 401, 404 -> throw TransferTlsException()
                !in 200..299 -> {
                    Log.w("AirPushHotspot", "event=wifi_upload_rejected status=$responseCode")
                    false
                }
                else -> {
                    val response = readLimitedResponse(connection.inputStream, { !requestCancelled() }) {
                        activeRequest.recordProgress()
                    }
                    // Only a JSON boolean true counts; the string "true" does not.
                    !requestCancelled() && JSONObject(response).opt("ok") == true
                }
            }
        } catch (error: SSLException) {
            // Cancelling disconnects the connection, which can surface as an SSLException; that
            // case returns false instead of reporting a TLS problem.
            val cancellationConfirmed = request?.isClosed?.get() == true
            if (!cancellationConfirmed && !isCancelled() && isTransferCurrent(endpoint)) {
                Log.w("AirPushHotspot", "event=wifi_upload_failed reason=tls_verification")
                throw TransferTlsException()
            }
            return false
        } catch (error: TransferTlsException) {
            throw error
        } catch (error: Exception) {
            Log.w("AirPushHotspot", "event=wifi_upload_failed reason=${error.javaClass.simpleName}")
            return false
        } finally {
            request?.let {
                synchronized(stateLock) { uploadRequests.remove(it) }
                it.cancel()
            } ?: runCatching { connection?.disconnect() }
        }
    }

    /**
     * Sends the UTF-8 text as a fixed-length text/plain POST to /transfer/v1/text with the same
     * cancellation, idle-deadline and TLS rules as upload, but with a 10 s read timeout. Empty
     * text is refused before any connection is opened.
     */
    @Throws(TransferTlsException::class)
    internal fun sendText(
        text: String,
        endpoint: TransferEndpoint,
        isCancelled: () -> Boolean,
    ): Boolean {
        if (isCancelled() || !isTransferCurrent(endpoint)) return false
        val payload = text.toByteArray(Charsets.UTF_8)
        if (payload.isEmpty()) return false

        var connection: HttpURLConnection? = null
        var request: TransferRequest? = null
        return try {
            connection = openTransferConnection(endpoint, "/text")
            val ownedRequest = TransferRequest(connection, null, "text") { expiredRequest ->
                routeCheckScope.launch { expiredRequest.cancel() }
            }
            request = ownedRequest
            val owned =
                synchronized(stateLock) {
                    isTransferCurrent(endpoint) && !isCancelled() && textRequests.add(ownedRequest)
                }
            // Registration in textRequests lets close() cancel the send.
            if (!owned || isRequestCancelled(ownedRequest, isCancelled, endpoint)) return false
            ownedRequest.startDeadline()

            connection.apply {
                requestMethod = "POST"
                instanceFollowRedirects = false
                connectTimeout = 5_000
                readTimeout = 10_000
                doOutput = true
                setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                setFixedLengthStreamingMode(payload.size)
            }
            if (isRequestCancelled(ownedRequest, isCancelled, endpoint)) return false
            connection.outputStream.use { stream ->
                if (isRequestCancelled(ownedRequest, isCancelled, endpoint)) {
                    throw InterruptedIOException("cancelled")
                }
                writeTransferBytes(stream, payload, 0, payload.size, ownedRequest) {
                    isRequestCancelled(ownedRequest, isCancelled, endpoint)
                }
            }
            if (isRequestCancelled(ownedRequest, isCancelled, endpoint)) return false

            when (connection.responseCode) {
                in 200..299 -> {
                    val response =
                        readLimitedResponse(
                            connection.inputStream,
                            isActive = { !isRequestCancelled(ownedRequest, isCancelled, endpoint) },
                            onProgress = { ownedRequest.recordProgress() },
                        )
                    if (isRequestCancelled(ownedRequest, isCancelled, endpoint)) {
                        return false
                    }
                    JSONObject(response).opt("") == true
                }
                401, 403, 404 -> {
                    throw TransferTlsException()
                }
                else -> {
                    Log.w("AirPushHotspot", "event=wifi_text_rejected status=${connection.responseCode}")
                    false
                }
            }
        } catch (error: SSLException) {
            // An SSLException caused by cancellation or by a route change returns false instead of
            // raising a TLS error.
            if (request?.isClosed?.get() == true || isCancelled() || !isTransferCurrent(endpoint)) {
                false
            } else {
                Log.w("AirPushHotspot", "event=wifi_text_failed reason=tls_verification")
                throw TransferTlsException()
            }
        } catch (error: TransferTlsException) {
            throw error
        } catch (error: Exception) {
            Log.w("AirPushHotspot", "event=wifi_text_failed reason=${error.javaClass.simpleName}")
            false
        } finally {
            val requestToRemove = request
            if (requestToRemove != null) {
                synchronized(stateLock) { textRequests.remove(requestToRemove) }
                requestToRemove.cancel()
            } else {
                runCatching { connection?.disconnect() }
            }
        }
    }

    internal fun isRequestCancelled(
        request: TransferRequest,
        isCancelled: () -> Boolean,
        endpoint: TransferEndpoint,
    ): Boolean {
        return request.isClosed.get() || isCancelled() || !isTransferCurrent(endpoint)
    }

    /**
     * Writes in pieces of at most 16 KiB, checking cancellation before and after each write and
     * recording progress per piece. For example, 40,000 bytes go out as 16,384, 16,384 and 7,232.
     */
    private fun writeTransferBytes(
        output: OutputStream,
        bytes: ByteArray,
        offset: Int,
        length: Int,
        request: TransferRequest,
        isCancelled: () -> Boolean,
    ) {
        val end = offset + length
        var cursor = offset
        while (cursor < end) {
            if (isCancelled()) {
                throw InterruptedIOException("cancelled")
            }
            val size = minOf(TRANSFER_WRITE_CHUNK_BYTES, end - cursor)
            output.write(bytes, cursor, size)
            if (isCancelled()) {
                throw InterruptedIOException("cancelled")
            }
            request.recordProgress()
            cursor += size
        }
    }

    /**
     * A transfer stays current while its owner predicate holds and readyRoute() equals the
     * captured route, which covers generation, network, gateway, local address, SSID and token.
     */
    internal fun isTransferCurrent(endpoint: TransferEndpoint): Boolean {
        return endpoint.isOwnerCurrent() && readyRoute() == endpoint.route
    }

    /**
     * Opens a connection to /transfer/v1 plus the path, on the route's network when one is bound,
     * and applies the pinned TLS setup and bearer token. It throws TransferTlsException unless the
     * endpoint is current, its base is an approved private HTTPS base on port 8765 whose host is
     * the route's gateway, and its token equals the route's token.
     */
    private fun openTransferConnection(
        endpoint: TransferEndpoint,
        path: String,
    ): HttpsURLConnection {
        if (
            !isTransferCurrent(endpoint) ||
            PrivacyNetworkPolicy.approvedPrivateHttpsBase(endpoint.baseUrl, 8765) == null ||
            Uri.parse(endpoint.baseUrl).host != endpoint.route.gateway ||
            !Regex("").matches(endpoint.fingerprint) ||
            !Regex("").matches(endpoint.controlToken) ||
            endpoint.route.controlToken != endpoint.controlToken
        ) {
            throw TransferTlsException()
        }
        val url = URL("${endpoint.baseUrl}/transfer/v1$path")
        val opened = endpoint.route.network?.openConnection(url) ?: url.openConnection()
        // The cast succeeds only for an https base URL.
        return (opened as HttpsURLConnection).also { connection ->
            CastTls.applyPinnedHttps(connection, endpoint.fingerprint)
            connection.setRequestProperty("Authorization", "Bearer ${endpoint.controlToken}")
        }
    }

    /**
     * Prefers the bound network with its endpoint, then the probed base with no network, and
     * otherwise returns nothing.
     */
    private fun readyEndpoint(): Pair<Network?, String?> {
        synchronized(stateLock) {
            val readyNetwork = network
            val readyBaseUrl = baseUrl
            if (readyNetwork != null && readyBaseUrl != null) {
                return readyNetwork to readyBaseUrl
            }
            probedBaseUrl?.let { return null to it }
            return null to null
        }
    }

    /**
     * Trims the gateway and returns what approvedPrivateHttpBase gives for plain HTTP on
     * RECEIVER_PORT; callers treat null as a rejected gateway.
     */
    internal fun privateBaseForGateway(gateway: String): String? {
        return PrivacyNetworkPolicy
            .approvedPrivateHttpBase("http://${gateway.trim()}:$RECEIVER_PORT", RECEIVER_PORT)
    }

    /**
     * Reads the whole stream as UTF-8, checking isActive before and after each blocking read, and
     * closes the stream on exit. Bodies over 64 KiB fail: with 60,000 bytes buffered, a read of
     * 8,192 bytes exceeds 65,536 and throws. A false isActive ends the read with
     * InterruptedIOException, even before the first read.
     */
    private fun readLimitedResponse(
        input: java.io.InputStream,
        isActive: () -> Boolean = { true },
        onProgress: () -> Unit = {},
    ): String {
        input.use { stream ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(RESPONSE_BUFFER_SIZE)
            while (isActive()) {
                val read = stream.read(buffer)
                if (!isActive()) {
                    throw InterruptedIOException("health_check_cancelled")
                }
                if (read < 0) {
                    return output.toString(Charsets.UTF_8.name())
                }
                if (read > 0) {
                    onProgress()
                }
                if (output.size() + read > MAX_RESPONSE_BYTES) throw IOException("response_too_large")
                output.write(buffer, 0, read)
            }
            throw InterruptedIOException("health_check_cancelled")
        }
    }

    /**
     * Gateway of the first default route whose gateway is IPv4, as a string, or null.
     */
    private fun gatewayOf(props: LinkProperties?): String? =
        props
            ?.routes
            ?.firstOrNull { it.gateway is Inet4Address && it.isDefaultRoute }
            ?.gateway
            ?.hostAddress

    /**
     * True only when both strings split into four parts and the first three parts match.
     */
    private fun sameIpv4Subnet(
        localIp: String,
        gateway: String,
    ): Boolean {
        val local = localIp.split(*charArrayOf())
        val carrier = gateway.split(*charArrayOf())
        if (local.size != 4 || carrier.size != 4) return false
        return local[0] == carrier[0] && local[1] == carrier[1] && local[2] == carrier[2]
    }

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
        /**
         * Reports only whether a network and a token exist, keeping addresses, SSID and token out
         * of logs.
         */
        override fun toString(): String {
            return "ReadyRoute(generation=$generation, hasNetwork=${network != null}, hasAuthorization=${controlToken != null})"
        }
    }

    /**
     * Marks a transfer endpoint that failed TLS, authorization or response-format checks; ordinary
     * failures return false instead.
     */
    class TransferTlsException : IOException("tls_required")

    /** Route and endpoint data for transfers, with a check whether its owner is still current. */
    class TransferEndpoint(
        val route: ReadyRoute,
        val baseUrl: String,
        val fingerprint: String,
        val controlToken: String,
        val isOwnerCurrent: () -> Boolean
    )

    /**
     * Equality over all fields decides whether connect() coalesces a repeated request.
     */
    internal data class ConnectionRequest(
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


    /**
     * Merged snapshot of one network; a higher revision means a later update.
     */
    internal data class NetworkObservation(
        val revision: Long,
        val capabilities: NetworkCapabilities?,
        val properties: LinkProperties?
    )

    internal data class RouteCandidate(
        val observationRevision: Long,
        val address: String,
        val gateway: String,
        val endpoint: String
    )

    /**
     * Owns one transfer connection and its input stream. An idle timer closes the request after 30
     * s without progress and then calls onInactive once.
     */
    internal class TransferRequest(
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

        /**
         * Starts the idle timer once; a closed request or an already started timer makes it a
         * no-op.
         */
        fun startDeadline() {
            synchronized(deadlineLock) {
                if (isClosed.get() || deadlineTask != null) return
                lastProgressMillis = SystemClock.elapsedRealtime()
                scheduleDeadlineLocked(TRANSFER_IDLE_TIMEOUT_MS)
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
                    // The timer is not moved on each progress call; when it fires, it computes the
                    // idle time left and reschedules. With progress 20 s into a 30 s wait, 10 s
                    // have passed idle, so it reschedules for 20 s.
                    val remaining = TRANSFER_IDLE_TIMEOUT_MS -
                        (SystemClock.elapsedRealtime() - lastProgressMillis)
                    if (remaining > 0L) {
                        scheduleDeadlineLocked(remaining)
                        return@synchronized false
                    }
                    // The compare-and-set fails if cancel() closed the request concurrently, so
                    // onInactive runs at most once and never after cancel.
                    isClosed.compareAndSet(false, true)
                }
                if (shouldClose) {
                    Log.w("AirPushHotspot", "event=wifi_transfer_idle_timeout operation=$operation")
                    onInactive(this)
                }
            }, delayMillis, TimeUnit.MILLISECONDS)
        }

        /**
         * Marking the request closed and detaching the timer under deadlineLock stops a firing
         * timer from rescheduling; the timer and resources are then released outside the lock.
         */
        fun cancel() {
            val task = synchronized(deadlineLock) {
                isClosed.set(true)
                deadlineTask.also { deadlineTask = null }
            }
            task?.cancel(false)
            closeResources()
        }

        fun closeResources() {
            // The connection and input are closed at most once, whether through cancel() or a
            // direct call.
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
         * Read buffer size for uploads, 256 KiB.
         */
        private const val BUFFER_SIZE = 262144
        private const val DEFAULT_GATEWAY = "192.168.43.1"
        /**
         * Length of the window in which already-connected networks may prove a route before a scan
         * starts.
         */
        private const val EXISTING_ROUTE_WAIT_MS = 3000L
        private const val HEALTH_CANCEL_CHECK_MS = 50L
        /**
         * Upper bound on a single health probe.
         */
        private const val HEALTH_CHECK_TIMEOUT_MS = 3000L
        private const val MAX_RESPONSE_BYTES = 65536
        private const val RECEIVER_PORT = 8098
        /**
         * An Int, widened when it is added to elapsed-realtime milliseconds.
         */
        private const val REQUEST_TIMEOUT_MS = 30000
        private const val RESPONSE_BUFFER_SIZE = 8192
        /**
         * Time allowed for re-verifying an established route.
         */
        private const val ROUTE_REVALIDATION_TIMEOUT_MS = 10000L
        private const val ROUTE_VERIFY_MAX_ATTEMPTS = 3
        private const val ROUTE_VERIFY_RETRY_MS = 500L
        private const val SCAN_WAIT_MS = 5000L
        private const val TAG = "AirPushHotspot"
        private const val TRANSFER_IDLE_TIMEOUT_MS = 30000L
        private const val TRANSFER_WRITE_CHUNK_BYTES = 16384

        /**
         * One daemon thread runs all probe watchdogs and transfer idle timers.
         * removeOnCancelPolicy drops cancelled tasks from the queue, so finished 50 ms watchdogs
         * do not accumulate.
         */
        private val HEALTH_DEADLINES = ScheduledThreadPoolExecutor(1, ThreadFactory { task ->
            Thread(task, "airpush-health-deadline").apply { isDaemon = true }
        }).apply { removeOnCancelPolicy = true }

        /**
         * Acts only for the first caller of a scan attempt: it releases the scan receiver and
         * timeout, then asks for the specifier network, which checks the stage itself.
         */
        internal fun finishScan(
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

        /**
         * Single-thread executor that close() uses to run probe disconnects.
         */
        private val healthCloseDeadlines = ScheduledThreadPoolExecutor(1)
    }
}
