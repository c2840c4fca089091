/*
 * Declares the connection contract that the use cases delegate to. It exposes observable streams
 * for the Bluetooth link, the high-speed Wi-Fi link and GPS sharing. Alongside them sit suspend
 * operations that report their outcome as a Result value.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.ConnectionState
import com.brivaza.airpush.core.model.DeviceCommand
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.DisconnectReason
import com.brivaza.airpush.core.model.GpsShareState
import com.brivaza.airpush.core.model.HighSpeedConnectionState
import com.brivaza.airpush.core.model.SystemWifiPreparation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface ConnectionRepository {
    /**
     * As StateFlows, these always hold a current value that collectors receive on subscription.
     */
    val connectionState: StateFlow<ConnectionState>
    val highSpeedConnectionState: StateFlow<HighSpeedConnectionState>
    /**
     * Declared as a plain Flow rather than StateFlow, so no current message is guaranteed to be
     * readable.
     */
    val highSpeedStatusMessages: Flow<String>
    val gpsShareState: StateFlow<GpsShareState>

    suspend fun connectBluetooth(target: DeviceTarget): Result<Unit>

    suspend fun disconnect(
        reason: DisconnectReason,
        traceId: String,
    ): Result<Unit>

    suspend fun connectWifi(): Result<Unit>

    suspend fun disconnectWifi(): Result<Unit>

    suspend fun prepareSystemWifiConnection(): Result<SystemWifiPreparation>

    suspend fun resumeSystemWifiConnection(requestId: Long): Result<Unit>

    /**
     * This is the only non-suspending function here, and it returns nothing, so callers get no
     * outcome back.
     */
    fun cancelSystemWifiConnection(
        requestId: Long,
        hasFailed: Boolean,
    )

    /**
     * Returns no Result, so callers receive no success or failure signal from this call.
     */
    suspend fun setForeground(isForeground: Boolean)

    suspend fun sendCommand(command: DeviceCommand): Result<Unit>

    suspend fun setGpsSharingEnabled(isEnabled: Boolean): Result<Unit>

    /**
     * Unlike sendCommand, this also takes the id of the device the command is meant for.
     */
    suspend fun sendCommandToDevice(
        command: DeviceCommand,
        expectedDeviceId: String,
    ): Result<Unit>
}
