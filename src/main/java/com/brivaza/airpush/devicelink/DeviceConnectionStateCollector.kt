/*
 * Passes every connection state the collected flow emits straight to the repository's
 * updateConnection, one call per value.
 */
package com.brivaza.airpush.devicelink

import com.brivaza.airpush.core.model.ConnectionState

import kotlinx.coroutines.flow.FlowCollector

internal class DeviceConnectionStateCollector(
    private val repository: DeviceLinkDeviceRepository,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        repository.updateConnection(value)
    }
}
