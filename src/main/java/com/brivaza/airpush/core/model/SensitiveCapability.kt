/*
 * Enumerates the capabilities that privacy gates and settings are keyed by.
 */
package com.brivaza.airpush.core.model

enum class SensitiveCapability {
    BLUETOOTH_CONNECTION,
    WIFI_CONNECTION,
    PRECISE_LOCATION,
    STORAGE_ACCESS,
    LOG_DOWNLOAD,
    LOG_UPLOAD,
}
