/*
 * Picks log replies out of verified device messages. Each payload is parsed as JSON, and only
 * objects whose t field equals log_data reach receiveLogResponse, together with the message's
 * device id and generation.
 */
package com.brivaza.airpush.devicelink

import com.brivaza.airpush.core.model.VerifiedDeviceMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

import org.json.JSONObject

internal class VerifiedDeviceMessageCollector(
    private val scope: CoroutineScope,
    private val repository: DeviceLinkDeviceRepository,
) : FlowCollector<VerifiedDeviceMessage> {
    override suspend fun emit(value: VerifiedDeviceMessage) {
        // Payloads that are not valid JSON are ignored.
        val payload = runCatching { JSONObject(value.payload) }.getOrNull() ?: return
        // A message with no t field also fails this check and is dropped.
        if (payload.optString("t") != "log_data") return
        repository.receiveLogResponse(value.deviceId, value.generation, payload)
    }
}
