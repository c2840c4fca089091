/*
 * Declares the capabilities the UI asks the host for. Permission-gated requests take a String
 * requestId and report asynchronously through a PrivacyPermissionCoordinator.Outcome callback. The
 * other members are actions with no return value: joining a Wi-Fi network, opening hotspot
 * settings, picking media or files, opening or sharing received files, and casting a link.
 */
package com.brivaza.airpush.phone.host

import com.brivaza.airpush.core.model.SystemWifiRequest

/** Capability seam for system features provided by the host. */
interface SystemCapabilityHost {
    fun requestGpsSharing(
        requestId: String,
        isEnabled: Boolean,
        onResult: (PrivacyPermissionCoordinator.Outcome) -> Unit,
    )

    /**
     * A synchronous check, unlike the callback-based requests around it.
     */
    fun hasStorageAccessReady(): Boolean
    fun requestStorageAccess(
        requestId: String,
        onResult: (PrivacyPermissionCoordinator.Outcome) -> Unit,
    )

    fun requestWifiHighSpeed(
        requestId: String,
        onResult: (PrivacyPermissionCoordinator.Outcome) -> Unit,
    )

    fun requestBluetooth(
        requestId: String,
        onResult: (PrivacyPermissionCoordinator.Outcome) -> Unit,
    )

    /**
     * requestId is a Long here, unlike the String ids of the permission requests.
     */
    fun openWifiNetwork(requestId: Long, network: SystemWifiRequest)
    fun openHotspotSettings()
    fun pickCastMedia(kind: String)
    fun pickTransferFile()
    fun openReceivedFile(contentUri: String, mimeType: String)
    fun shareReceivedFiles(uris: List<String>, mimeTypes: List<String>)
    fun castOnlineLink(url: String)
}
