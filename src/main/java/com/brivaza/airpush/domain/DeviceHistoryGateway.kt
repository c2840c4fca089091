/*
 * Abstracts storage of device records and lookup of paired classic devices. Every operation except
 * the name lookup reports failure through Result.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.DeviceRecord
import com.brivaza.airpush.core.model.DeviceTarget

interface DeviceHistoryGateway {
    fun loadHistory(): Result<List<DeviceRecord>>

    fun saveHistory(records: List<DeviceRecord>): Result<List<DeviceRecord>>

    fun pairedClassicDevices(): Result<List<DeviceTarget>>

    fun pairedDeviceName(address: String): DevicePairingNameResult
}
