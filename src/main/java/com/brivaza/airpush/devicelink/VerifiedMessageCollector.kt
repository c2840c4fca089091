/*
 * Turns owned messages into VerifiedDeviceMessage values for a downstream collector, keeping
 * deviceId, generation and payload but dropping the transport.
 */
package com.brivaza.airpush.devicelink

import com.brivaza.airpush.core.model.VerifiedDeviceMessage

import kotlinx.coroutines.flow.FlowCollector

internal class VerifiedMessageCollector(
        private val collector: FlowCollector<VerifiedDeviceMessage>,
    ) : FlowCollector<AirPushDeviceLink.OwnedMessage> {
        override suspend fun emit(value: AirPushDeviceLink.OwnedMessage) {
            // Copying deviceId into a local value lets the null check smart-cast it to a non-null
            // String for the constructor below.
            val deviceId = value.deviceId
            // Drops the message when deviceId is null or blank, when its generation or transport
            // is stale, or when the link is disconnected.
            if (
                !deviceId.isNullOrBlank() &&
                AirPushDeviceLink.isCurrentSource(value.generation, value.transport) &&
                AirPushDeviceLink.isConnected()
            ) {
                collector.emit(
                    VerifiedDeviceMessage(
                        deviceId = deviceId,
                        generation = value.generation,
                        payload = value.payload,
                    )
                )
            }
        }
    }
