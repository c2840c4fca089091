/*
 * Implements SystemCapabilityHost for one Activity by passing each request on to PermissionBridge,
 * MediaPickerCoordinator or a lambda given at construction. Permission requests hand requestId and
 * onResult through unchanged, so the bridge alone decides the Outcome and when it is delivered.
 * Only sharing received files is done here: it builds a send intent and opens the system chooser.
 */
package com.brivaza.airpush.phone.host

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.brivaza.airpush.core.model.SystemWifiRequest
import com.brivaza.airpush.phone.R

class MainSystemCapabilityHost(
    private val activity: Activity,
    private val permissionBridge: PermissionBridge,
    private val mediaPickerCoordinator: MediaPickerCoordinator,
    private val pickCastMedia: (String) -> Unit,
    private val castOnlineLink: (String) -> Unit,
    private val openHotspotSettings: () -> Unit,
    private val openReceived: (String, String) -> Unit,
    private val openWifiNetwork: (Long, SystemWifiRequest) -> Unit,
) : SystemCapabilityHost {
    override fun requestBluetooth(requestId: String, onResult: (PrivacyPermissionCoordinator.Outcome) -> Unit) =
        permissionBridge.requestBluetoothAccess(requestId, onResult)

    override fun requestWifiHighSpeed(requestId: String, onResult: (PrivacyPermissionCoordinator.Outcome) -> Unit) =
        permissionBridge.requestWifiHighSpeedAccess(requestId, onResult)

    override fun openWifiNetwork(requestId: Long, network: SystemWifiRequest) =
        openWifiNetwork.invoke(requestId, network)

    override fun requestGpsSharing(
        requestId: String,
        isEnabled: Boolean,
        onResult: (PrivacyPermissionCoordinator.Outcome) -> Unit,
    ) = permissionBridge.requestGpsFromCompose(requestId, isEnabled, onResult)

    override fun hasStorageAccessReady(): Boolean = permissionBridge.hasStorageAccessReady()

    override fun requestStorageAccess(requestId: String, onResult: (PrivacyPermissionCoordinator.Outcome) -> Unit) =
        permissionBridge.requestStorageAccess(requestId, onResult)

    override fun pickTransferFile() = mediaPickerCoordinator.pickTransferFile()
    /**
     * Goes to the constructor lambda, not to MediaPickerCoordinator's cast pickers.
     */
    override fun pickCastMedia(kind: String) = pickCastMedia.invoke(kind)
    override fun castOnlineLink(url: String) = castOnlineLink.invoke(url)
    override fun openHotspotSettings() = openHotspotSettings.invoke()
    override fun openReceivedFile(contentUri: String, mimeType: String) = openReceived.invoke(contentUri, mimeType)

    override fun shareReceivedFiles(uris: List<String>, mimeTypes: List<String>) {
        // With no URIs, no chooser is opened.
        if (uris.isEmpty()) return
        val intent = if (uris.size == 1) {
            Intent(Intent.ACTION_SEND).apply {
                type = mimeTypes.firstOrNull() ?: "*/*"
                putExtra(Intent.EXTRA_STREAM, Uri.parse(uris.first()))
                // The read grant lets the chosen app open content URIs that it could not read on
                // its own.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                type = "*/*"
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris.map(Uri::parse)))
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
        // The chooser lets the user pick the target app each time, under a localized title.
        activity.startActivity(
            Intent.createChooser(intent, activity.getString(R.string.ui_share_chooser_title)),
        )
    }
}
