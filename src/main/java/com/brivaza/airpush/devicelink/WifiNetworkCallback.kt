/*
 * Forwards Wi-Fi network callback events for one request generation to CarHotspotClient as
 * SPECIFIER-stage observations, network losses or a request failure. Availability, capability and
 * link-property events each pass only the piece that changed and leave the other two null. All
 * three pass the negation of hasSpecifier as the same flag.
 */
package com.brivaza.airpush.devicelink

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log

internal class WifiNetworkCallback(
    private val requestGeneration: Int,
    private val hasSpecifier: Boolean,
    private val client: CarHotspotClient
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        Log.i("AirPushHotspot", "event=wifi_cb_available generation=$requestGeneration specifier=$hasSpecifier")
        client.observeNetwork(
            network,
            null,
            null,
            requestGeneration,
            !hasSpecifier,
            CarHotspotClient.NetworkStage.SPECIFIER
        )
    }

    override fun onCapabilitiesChanged(
        network: Network,
        capabilities: NetworkCapabilities
    ) {
        client.observeNetwork(
            network,
            capabilities,
            null,
            requestGeneration,
            !hasSpecifier,
            CarHotspotClient.NetworkStage.SPECIFIER
        )
    }

    override fun onLinkPropertiesChanged(
        network: Network,
        properties: LinkProperties
    ) {
        client.observeNetwork(
            network,
            null,
            properties,
            requestGeneration,
            !hasSpecifier,
            CarHotspotClient.NetworkStage.SPECIFIER
        )
    }

    override fun onLost(lostNetwork: Network) {
        client.handleNetworkLost(lostNetwork, requestGeneration, CarHotspotClient.NetworkStage.SPECIFIER)
    }

    override fun onUnavailable() {
        // Reading both values under stateLock means generation and hasEstablishedRoute come from
        // the same state.
        val establishedRoute = synchronized(client.stateLock) {
            client.generation == requestGeneration && client.hasEstablishedRoute
        }
        // An unavailable report is ignored only when this generation is current and already has an
        // established route; otherwise this generation's request is failed.
        if (establishedRoute) {
            return
        }

        client.failRequest(requestGeneration, "network_unavailable")
    }
}
