/*
 * Describes a Wi-Fi network to join; its string form shows only requestId and leaves out ssid,
 * passphrase and bssid.
 */
package com.brivaza.airpush.core.model

data class SystemWifiRequest(
    val requestId: Long,
    val ssid: String,
    val passphrase: String,
    val bssid: String?
) {
    override fun toString(): String {
        return "SystemWifiRequest(requestId=$requestId)"
    }
}
