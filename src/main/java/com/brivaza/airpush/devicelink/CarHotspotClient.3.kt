package com.brivaza.airpush.devicelink

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.os.SystemClock
import android.util.Log
import com.brivaza.airpush.core.model.HighSpeedConnectionState
import java.net.Inet4Address
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class CarHotspotClient(
    private val context: Context,
    private val onStatus: (String) -> Unit,
    private val onPhase: (Long, HighSpeedConnectionState) -> Unit,
    private val onUnavailable: (Long) -> Unit
) {
    internal var activeRequest: ConnectionRequest? = null

    @Volatile
    private var baseUrl: String? = null
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var connectionDeadlineMillis: Long = 0L
    internal var existingRouteDeadlineMillis: Long = 0L
    internal var generation: Int = 0
    internal var hasEstablishedRoute: Boolean = false
    private var isRequestOwnerValid: (() -> Boolean)? = null
    internal var isRouteRevalidating: Boolean = false

    @Volatile
    private var localIp: String? = null

    @Volatile
    private var network: Network? = null
    private var observationRevision: Long = 0L

    // Identity token of the ready announcement that may still be published.
    private var readyPublication: Any? = null

    @Volatile
    internal var specifierSession: Boolean = false
    /**
     * SupervisorJob keeps one failed route check from cancelling the others.
     */
    private val routeCheckScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val routeChecks: HashMap<Network, Job> = HashMap()
    internal val networkObservations: HashMap<Network, NetworkObservation> = HashMap()
    private var networkStage: NetworkStage? = null
    internal val stateLock: Any = Any()

    fun cancelPendingConnection(ownerGeneration: Long) {
        synchronized(stateLock) {
            val request = activeRequest
            // Only a connection still without a route is cancelled; an established route is left
            // up.
            if (request == null || request.ownerGeneration != ownerGeneration || hasEstablishedRoute) {
                return
            }
            close()
        }
    }

    private fun isRequestCurrent(
        requestGeneration: Int
    ): Boolean = synchronized(stateLock) {
        if (generation != requestGeneration || activeRequest == null) return false
        // Side effect: an invalid owner closes the request before a route exists.
        if (!hasEstablishedRoute && isRequestOwnerValid?.invoke() != true) {
            close()
            return false
        }
        // The deadline bounds only the wait for a first route; an established route has no time
        // limit.
        hasEstablishedRoute || SystemClock.elapsedRealtime() < connectionDeadlineMillis
    }

    private fun releaseNetworkCallback(
        connectivityManager: ConnectivityManager,
        networkCallback: ConnectivityManager.NetworkCallback
    ) {
        // Unregistering can throw, for example for a callback that is not registered; the failure
        // is only logged.
        runCatching {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        }.onFailure { error ->
            Log.w(TAG, "event=wifi_callback_release_failed error=${error::class.java.simpleName}")
        }
    }

    internal fun failRequest(requestGeneration: Int, reason: String) {
        val ownerGeneration = synchronized(stateLock) {
            if (generation != requestGeneration) return
            val request = activeRequest ?: return
            // When the owner is gone, the request closes without notifying anyone.
            if (!hasEstablishedRoute && isRequestOwnerValid?.invoke() != true) {
                close()
                return
            }
            Log.w(TAG, "event=wifi_connect_failed generation=$requestGeneration reason=$reason")
            request.ownerGeneration.also { close() }
        }
        // Callbacks run outside stateLock.
        onStatus(context.getString(R.string.wifi_target_retry))
        onUnavailable(ownerGeneration)
    }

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
            // Every observation gets a new revision, so a RouteCandidate records which snapshot it
            // came from.
            val nextRevision = ++observationRevision
            // Each callback delivers only one part, so a null part keeps the previous snapshot's
            // value. Capabilities are copied so the stored snapshot does not share the caller's
            // object.
            val nextCapabilities = capabilities?.let { NetworkCapabilities(it) }
                ?: previous?.capabilities
            val nextProperties = properties ?: previous?.properties
            val updated = NetworkObservation(nextRevision, nextCapabilities, nextProperties)
            networkObservations[candidate] = updated
            val updatedRoute = routeCandidate(updated, request, requireSsidMatch)
            // The established route counts as gone when this network no longer yields a candidate,
            // or its address, endpoint or gateway changed. The gateway is compared only when this
            // update carries link properties.
            routeDisappeared = hasEstablishedRoute && network == candidate &&
                (
                    updatedRoute == null ||
                        updatedRoute.address != localIp ||
                        updatedRoute.endpoint != baseUrl ||
                        (properties != null && gatewayOf(properties) != gatewayOf(previous?.properties))
                    )
            if (routeDisappeared) {
                // Clearing the token drops any ready announcement still in flight; publishReady
                // compares by identity, so a stale key never publishes CONNECTED.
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

    internal fun networkObservation(
        candidate: Network,
        connectivityManager: ConnectivityManager
    ): NetworkObservation {
        // The manager is queried outside the lock. The map is checked again afterwards so an
        // observation stored meanwhile wins over this fetch.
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

    internal fun routeCandidate(
        snapshot: NetworkObservation,
        request: ConnectionRequest,
        requireSsidMatch: Boolean
    ): RouteCandidate? {
        val caps = snapshot.capabilities ?: return null
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return null
        val wifi = caps.transportInfo as? WifiInfo
        // "<unknown ssid>" and blank values count as not observed. An unobserved SSID passes the
        // next check and is rejected below only when a match is required and the request has no
        // fingerprint.
        val observedSsid = wifi?.ssid?.removeSurrounding("\"")
            ?.takeUnless { it.isBlank() || it == "<unknown ssid>" }
        if (observedSsid != null && observedSsid != request.ssid) return null
        val observedBssid = validBssid(wifi?.bssid)
        // BSSIDs are compared only when both sides are known.
        if (request.bssid != null && observedBssid != null && request.bssid != observedBssid) {
            return null
        }
        if (
            requireSsidMatch &&
            request.fingerprint == null &&
            observedSsid != request.ssid
        ) {
            return null
        }
        val props = snapshot.properties ?: return null
        val address = props.linkAddresses.firstOrNull { linkAddress ->
            val address = linkAddress.address
            address is Inet4Address && address.isSiteLocalAddress
        }?.address?.hostAddress ?: return null
        // The request's fixed gateway is a fallback only when the link reports none and it shares
        // the local address's subnet.
        val gateway = gatewayOf(props) ?: request.gateway?.takeIf { fixedGateway ->
            sameIpv4Subnet(address, fixedGateway)
        } ?: return null
        if (request.gateway != null && gateway != request.gateway) return null
        val endpoint = privateBaseForGateway(gateway) ?: return null
        return RouteCandidate(snapshot.revision, address, gateway, endpoint)
    }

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
        }
        // The callback slot is claimed under the lock before registering, so a second call for the
        // same generation and stage returns early.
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
            if (!isStageCurrent(requestGeneration, NetworkStage.SPECIFIER)) return
            // With a specifier the system is asked to bring the network up; otherwise this only
            // listens to matching networks.
            if (hasSpecifier) {
                connectivityManager.requestNetwork(request, networkCallback)
            } else {
                connectivityManager.registerNetworkCallback(request, networkCallback)
            }
            // The request may have gone stale or been closed while registering, so this
            // registration is released here.
            if (!isRequestCurrent(requestGeneration)) {
                releaseNetworkCallback(connectivityManager, networkCallback)
                return
            }
            val registered = synchronized(stateLock) { callback === networkCallback }
            if (!registered) releaseNetworkCallback(connectivityManager, networkCallback)
        } catch (exception: Exception) {
            Log.w(TAG, "event=wifi_request_failed error=${exception::class.java.simpleName}")
            // Any registration exception fails the whole request.
            failRequest(requestGeneration, "request_failed")
        }
    }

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

    private fun publishPhase(
        requestGeneration: Int,
        state: HighSpeedConnectionState,
        sourceStage: NetworkStage
    ) {
        val ownerGeneration = synchronized(stateLock) {
            if (generation != requestGeneration || networkStage != sourceStage) return
            // For an existing network, non-disconnect phases stop once its deadline passes without
            // a route.
            if (
                state != HighSpeedConnectionState.DISCONNECTED &&
                sourceStage == NetworkStage.EXISTING &&
                !hasEstablishedRoute &&
                SystemClock.elapsedRealtime() >= existingRouteDeadlineMillis
            ) {
                return
            }
            val request = activeRequest ?: return
            // CONNECTED needs a pending ready token, a route, and no revalidation in progress.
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
            // SEARCHING and CONNECTING are suppressed while any route check is running.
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

    internal enum class NetworkStage {
        EXISTING,
        REUSE_ONLY,
        SCANNING,
        SPECIFIER
    }

    companion object {
        private const val TAG = "AirPushHotspot"
    }
}
