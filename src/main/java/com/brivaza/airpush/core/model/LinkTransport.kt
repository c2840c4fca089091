/*
 * Declares four link transports, two Bluetooth kinds and two Wi-Fi kinds.
 */
package com.brivaza.airpush.core.model

enum class LinkTransport {
    BLUETOOTH_CLASSIC,
    BLUETOOTH_LOW_ENERGY,
    WIFI_P2P,
    WIFI_ACCESS_POINT
}
