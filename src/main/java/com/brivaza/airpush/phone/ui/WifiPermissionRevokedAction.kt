package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.devicelink.DeviceHighSpeedLink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Tells the high-speed link about the Wi-Fi permission revocation on IO, without being
 * cancelled together with the caller's scope.
 */
internal class WifiPermissionRevokedAction(
    private val highSpeedLink: DeviceHighSpeedLink,
    private val revision: Long,
) {
    suspend fun perform() {
        // IO moves the link call off the caller's thread; perform suspends until
        // onWifiPermissionRevoked returns and rethrows whatever it throws.
        withContext(NonCancellable + Dispatchers.IO) {
            highSpeedLink.onWifiPermissionRevoked(revision)
        }
    }
}
