/*
 * Lists the links a transfer may run over, plus UNKNOWN.
 */
package com.brivaza.airpush.core.model

enum class TransferChannel {
    WIFI_DIRECT,
    WIFI_P2P,
    WIFI_ACCESS_POINT,
    BLUETOOTH_CLASSIC,
    UNKNOWN
}
