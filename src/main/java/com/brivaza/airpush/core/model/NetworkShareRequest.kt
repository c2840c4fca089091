/*
 * Carries a network's SSID, password and security type, all as plain strings.
 */
package com.brivaza.airpush.core.model

data class NetworkShareRequest(
    val ssid: String,
    val password: String,
    val securityType: String
)
