package com.brivaza.airpush.feature.device

import com.brivaza.airpush.core.model.ConnectionState
import com.brivaza.airpush.core.model.DeviceRecord
import com.brivaza.airpush.core.model.DeviceSummary
import com.brivaza.airpush.core.model.DeviceTarget

/**
 * selectedDevice may be null, and either list may be empty.
 */
internal data class DeviceStateSources(
    val connectionState: ConnectionState,
    val selectedDevice: DeviceSummary?,
    val nearbyDevices: List<DeviceTarget>,
    val deviceHistory: List<DeviceRecord>,
)
