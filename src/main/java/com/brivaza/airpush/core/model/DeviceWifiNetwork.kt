/*
 * One Wi-Fi network entry with its SSID, signal level, and secure and known flags.
 */
package com.brivaza.airpush.core.model

data class DeviceWifiNetwork(
    val ssid: String,
    val signalLevel: Int,
    val isSecure: Boolean,
    val isKnown: Boolean,
)
