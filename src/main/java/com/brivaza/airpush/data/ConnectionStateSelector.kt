package com.brivaza.airpush.data

import com.brivaza.airpush.core.model.ConnectionState
import com.brivaza.airpush.core.model.DeviceRecord
import com.brivaza.airpush.core.model.DeviceSummary

/**
 * Always returns the given connection unchanged; summary and list are ignored.
 */
private class ConnectionStateSelector {
    suspend operator fun invoke(
        connection: ConnectionState,
        summary: DeviceSummary,
        list: List<DeviceRecord>
    ): ConnectionState = connection
}
