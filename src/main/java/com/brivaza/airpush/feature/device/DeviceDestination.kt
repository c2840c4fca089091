/*
 * Enumerates the six destinations the device feature can navigate to.
 */
package com.brivaza.airpush.feature.device

enum class DeviceDestination {
    CONNECTION_METHOD,
    DISCONNECT,
    FIND_DEVICE,
    DEVICE_INFO,
    DEVICE_SETTINGS,
    UNBIND_DEVICE,
}
