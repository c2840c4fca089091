/*
 * Declares the device contract the domain layer depends on. Three StateFlows hold the current
 * selected device, nearby targets and history, and settingEvents streams setting changes. Every
 * suspend operation takes a traceId and reports its outcome through OperationResult. The two
 * cancel functions do not suspend, so a caller can invoke them while the matching download or scan
 * is still suspended in another coroutine.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.DeviceRecord
import com.brivaza.airpush.core.model.DeviceSetting
import com.brivaza.airpush.core.model.DeviceSettingCommand
import com.brivaza.airpush.core.model.DeviceSettingEvent
import com.brivaza.airpush.core.model.DeviceSummary
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.OperationResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface DeviceRepository {
    /**
     * Null while no device is selected.
     */
    val selectedDevice: StateFlow<DeviceSummary?>
    val nearbyDevices: StateFlow<List<DeviceTarget>>
    val deviceHistory: StateFlow<List<DeviceRecord>>
    val settingEvents: Flow<DeviceSettingEvent>

    suspend fun refresh(traceId: String): OperationResult<DeviceSummary>

    suspend fun unbind(traceId: String): OperationResult<Unit>

    suspend fun settings(traceId: String): OperationResult<List<DeviceSetting>>

    suspend fun updateSetting(
        command: DeviceSettingCommand,
        traceId: String,
    ): OperationResult<Unit>

    suspend fun checkSoftwareUpdate(traceId: String): OperationResult<Unit>

    suspend fun downloadLog(
        downloadUrl: String,
        traceId: String,
    ): OperationResult<String>

    /**
     * Cancels by requestId rather than by the download URL that downloadLog receives.
     */
    fun cancelLogRequest(requestId: String)

    suspend fun submitFeedback(
        feedbackText: String,
        contact: String,
        traceId: String,
    ): OperationResult<Unit>

    suspend fun pairedClassicDevices(traceId: String): OperationResult<List<DeviceTarget>>

    /**
     * targetAddress is optional, so a scan can run without one.
     */
    suspend fun scanNearby(
        durationMillis: Long,
        traceId: String,
        targetAddress: String?,
    ): OperationResult<List<DeviceTarget>>

    fun cancelScanNearby()

    suspend fun removeHistory(
        address: String,
        traceId: String,
    ): OperationResult<Unit>

    suspend fun clearHistory(traceId: String): OperationResult<Unit>

    suspend fun setWallpaper(
        contentUri: String,
        traceId: String,
    ): OperationResult<Unit>
}
