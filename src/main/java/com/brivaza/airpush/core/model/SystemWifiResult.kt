/*
 * Lists the outcomes of a system Wi-Fi request: accepted, cancelled or failed.
 */
package com.brivaza.airpush.core.model

enum class SystemWifiResult {
    ACCEPTED,
    CANCELLED,
    FAILED
}
