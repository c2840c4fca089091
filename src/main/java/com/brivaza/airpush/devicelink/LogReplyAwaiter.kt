/*
 * Suspends until the log request's response deferred delivers its LogAvailable event.
 */
package com.brivaza.airpush.devicelink

import com.brivaza.airpush.core.model.DeviceSettingEvent

internal suspend fun DeviceLinkDeviceRepository.LogRequest.awaitLogReply(): DeviceSettingEvent.LogAvailable =
    response.await()
