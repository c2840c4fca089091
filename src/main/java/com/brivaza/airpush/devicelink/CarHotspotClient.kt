package com.brivaza.airpush.devicelink

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import com.brivaza.airpush.core.model.HighSpeedConnectionState
import com.brivaza.airpush.phone.PrivacyNetworkPolicy
import java.net.HttpURLConnection
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

internal class CarHotspotClient(
    private val context: Context,
    private val fallbackGateway: String = DEFAULT_GATEWAY,
    private val onStatus: (String) -> Unit,
    private val onPhase: (Long, HighSpeedConnectionState) -> Unit,
    private val onUnavailable: (Long) -> Unit
) {
    private var activeRequest: ConnectionRequest? = null
    @Volatile private var baseUrl: String? = null
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var connectionDeadlineMillis: Long = 0L
    private var connectionTimeout: Runnable? = null
    private var directControlToken: String? = null
    private var existingNetworkCallback: ConnectivityManager.NetworkCallback? = null
    private var existingRouteDeadlineMillis: Long = 0L
    private var existingRouteResult: CompletableDeferred<Boolean>? = null
    private var generation: Int = 0
    private var hasEstablishedRoute: Boolean = false
    private var hasStartedNetworkRequest: Boolean = false
    private var isRequestOwnerValid: (() -> Boolean)? = null
    private var isRouteRevalidating: Boolean = false
    @Volatile private var localIp: String? = null
    @Volatile private var network: Network? = null
    private var networkPreparation: Job? = null
    private var observationRevision: Long = 0L
    @Volatile private var probedBaseUrl: String? = null
    private var readyPublication: Any? = null
    private var scanReceiver: BroadcastReceiver? = null
    private var scanTimeout: Runnable? = null
    @Volatile private var specifierSession: Boolean = false
    @Volatile private var targetSsid: String? = null
    private var wifiStateReceiver: BroadcastReceiver? = null

    private val routeCheckScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val routeChecks = HashMap<Network, Job>()
    private val pendingRouteAddresses = HashMap<Network, String>()
    private val networkObservations = HashMap<Network, NetworkObservation>()
    private var networkStage = NetworkStage.EXISTING
    private val stateLock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())

    private val healthRequests = HashSet<HealthRequest>()
    private val uploadRequests = HashSet<TransferRequest>()
    private val textRequests = HashSet<TransferRequest>()

    private class HealthRequest(val connection: HttpURLConnection) {
        val isClosed = AtomicBoolean(false)

        fun cancel() {
            // compareAndSet makes cancel idempotent, so the connection is disconnected at most
            // once even when cancel races from several threads.
            if (!isClosed.compareAndSet(false, true)) return
            try {
                connection.disconnect()
            } catch (exception: Exception) {
                Log.w("AirPushHotspot", "event=wifi_health_close_failed reason=${exception.javaClass.simpleName}")
            }
        }
    }

    private enum class NetworkStage { EXISTING, REUSE_ONLY, SCANNING, SPECIFIER }

    private fun releaseWifiReceiver(receiver: BroadcastReceiver) {
        synchronized(stateLock) {
            // The field is cleared only if it still holds this receiver, so a newer receiver is
            // left registered.
            if (wifiStateReceiver === receiver) wifiStateReceiver = null
        }
        // Unregistering a receiver that is already unregistered throws. That failure is only
        // logged.
        runCatching { context.unregisterReceiver(receiver) }.onFailure { error ->
            Log.w("AirPushHotspot", "event=wifi_receiver_release_failed error=${error.javaClass.simpleName}")
        }
    }

    fun cancelUploads() {
        val ownedRequests: List<TransferRequest>
        synchronized(stateLock) {
            // Requests are snapshotted and cleared under the lock, then cancelled outside it, so
            // disconnects never run while stateLock is held.
            ownedRequests = uploadRequests.toList()
            uploadRequests.clear()
        }
        ownedRequests.forEach { it.cancel() }
    }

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
        if (!isOwnerValid()) return
        val ssid = exactSsid.takeIf { it.isNotBlank() }
        val key = passphrase.takeIf { it.isNotBlank() }
        // Blank SSID or passphrase is rejected. fixedGateway may be absent, but when given it must
        // map to a private base.
        if (targetIdentity.isBlank() || ssid == null || key == null || fixedGateway != null && privateBaseForGateway(fixedGateway) == null) {
            Log.w("AirPushHotspot", "event=wifi_request_rejected reason=invalid_negotiated_credentials")
            onStatus(context.getString(R.string.wifi_target_retry))
            onUnavailable(ownerGeneration)
            return
        }
        val request = ConnectionRequest(
            targetIdentity, ownerGeneration, ssid, key, fixedGateway, validBssid(exactBssid),
            castBase, fingerprint, controlToken, shouldReuseOnly
        )
        val cast = castBase != null
        // Cast binding is all-or-nothing: castBase, fingerprint and controlToken must all be set
        // or all be null. A castBase also needs fixedGateway as its host, so it can never pass
        // with a null gateway. The fingerprint takes hex in either case, while the token must be
        // exactly 64 lowercase hex characters.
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
            // A repeat of the same request is dropped only while the earlier one is ready or still
            // inside its deadline. An expired match falls through and is restarted from scratch.
            activeRequest == request && (isReady || SystemClock.elapsedRealtime() < connectionDeadlineMillis)
        }
        if (coalesced) {
            Log.i("AirPushHotspot", "event=wifi_connect_coalesced ready=$isReady owner=$ownerGeneration")
            return
        }
        // The previous connection is torn down before the new state is installed. The generation
        // read afterwards tags every callback of this request for isRequestCurrent checks.
        close()
        val requestGeneration = synchronized(stateLock) {
            activeRequest = request
            isRequestOwnerValid = isOwnerValid
            targetSsid = ssid
            networkStage = if (shouldReuseOnly) NetworkStage.REUSE_ONLY else NetworkStage.EXISTING
            existingRouteResult = CompletableDeferred()
            // The deadline is the earlier of the caller's deadline and now + 30 s. A caller
            // deadline 45 s away yields 30 s, while one 10 s away stays 10 s.
            connectionDeadlineMillis = minOf(
                deadlineMillis,
                SystemClock.elapsedRealtime() + REQUEST_TIMEOUT_MS
            )
            generation
        }
        // Reuse-only requests report CONNECTING immediately, since no scan or specifier phase will
        // follow.
        if (shouldReuseOnly) {
            publishPhase(requestGeneration, HighSpeedConnectionState.CONNECTING, NetworkStage.REUSE_ONLY)
        }
        onStatus(context.getString(R.string.hotspot_connecting, ssid))
        val timeout = Runnable { failRequest(requestGeneration, "timeout") }
        synchronized(stateLock) { connectionTimeout = timeout }
        // If the deadline has already passed, the delay is clamped to 0 and the timeout runs on
        // the next main-loop turn.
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

    private fun awaitWifiEnabled(
        request: ConnectionRequest,
        wifiManager: WifiManager,
        requestGeneration: Int
    ) {
        if (!isRequestCurrent(requestGeneration)) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                if (intent.getIntExtra(
                        WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN
                    ) != WifiManager.WIFI_STATE_ENABLED
                ) return
                // Only the receiver still registered for this generation and request may continue.
                // A stale receiver from a superseded request never starts a network request.
                val current = synchronized(stateLock) {
                    generation == requestGeneration && activeRequest == request && wifiStateReceiver === this
                }
                if (!current) return
                // The receiver unregisters itself first so that a later ENABLED broadcast cannot
                // start the request twice.
                releaseWifiReceiver(this)
                requestTargetNetwork(request, wifiManager, requestGeneration)
            }
        }
        synchronized(stateLock) {
            if (generation != requestGeneration || activeRequest != request) return
            wifiStateReceiver = receiver
        }
        try {
            // Registration happens under the lock after a re-check, so a receiver replaced or
            // cleared in the meantime is never registered.
            synchronized(stateLock) {
                if (generation != requestGeneration || wifiStateReceiver !== receiver) return
                ContextCompat.registerReceiver(
                    context,
                    receiver,
                    IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION),
                    ContextCompat.RECEIVER_EXPORTED
                )
            }
            // This re-check covers Wi-Fi being switched on between the first isWifiEnabled check
            // and registration.
            if (wifiManager.isWifiEnabled) {
                releaseWifiReceiver(receiver)
                requestTargetNetwork(request, wifiManager, requestGeneration)
            } else {
                val current = synchronized(stateLock) {
                    generation == requestGeneration && activeRequest == request
                }
                if (!current) return
                if (!isRequestCurrent(requestGeneration)) return
                onStatus(context.getString(R.string.wifi_enable_required))
                // The user has to turn Wi-Fi on from the panel. The registered receiver continues
                // the request once the state becomes ENABLED.
                context.startActivity(
                    Intent(Settings.Panel.ACTION_WIFI).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                Log.i("AirPushHotspot", "event=wifi_enable_requested generation=$requestGeneration")
            }
        } catch (error: Exception) {
            Log.w("AirPushHotspot", "event=wifi_enable_failed error=${error.javaClass.simpleName}")
            failRequest(requestGeneration, "wifi_enable_unavailable")
        }
    }

    companion object {
        private const val BUFFER_SIZE = 262144
        private const val DEFAULT_GATEWAY = "192.168.43.1"
        private const val EXISTING_ROUTE_WAIT_MS = 3000L
        private const val HEALTH_CANCEL_CHECK_MS = 50L
        private const val HEALTH_CHECK_TIMEOUT_MS = 3000L
        private const val MAX_RESPONSE_BYTES = 65536
        private const val RECEIVER_PORT = 8098
        private const val REQUEST_TIMEOUT_MS = 30000
        private const val RESPONSE_BUFFER_SIZE = 8192
        private const val ROUTE_REVALIDATION_TIMEOUT_MS = 10000L
        private const val ROUTE_VERIFY_MAX_ATTEMPTS = 3
        private const val ROUTE_VERIFY_RETRY_MS = 500L
        private const val SCAN_WAIT_MS = 5000L
        private const val TAG = "AirPushHotspot"
        private const val TRANSFER_IDLE_TIMEOUT_MS = 30000L
        private const val TRANSFER_WRITE_CHUNK_BYTES = 16384

        /**
         * A single daemon thread serves all health deadlines and never keeps the process alive.
         * removeOnCancelPolicy drops cancelled deadlines from the queue instead of holding them
         * until they expire.
         */
        private val HEALTH_DEADLINES = ScheduledThreadPoolExecutor(1, ThreadFactory { task ->
            Thread(task, "airpush-health-deadline").apply { isDaemon = true }
        }).apply { removeOnCancelPolicy = true }
    }
}
