/*
 * Passes only a message's payload string downstream, and drops the message unless its generation
 * and transport are still the current source and the link is connected.
 */
package com.brivaza.airpush.devicelink

import kotlinx.coroutines.flow.FlowCollector

internal class PayloadCollector(
        private val collector: FlowCollector<String>,
    ) : FlowCollector<AirPushDeviceLink.OwnedMessage> {
        override suspend fun emit(value: AirPushDeviceLink.OwnedMessage) {
            if (AirPushDeviceLink.isCurrentSource(value.generation, value.transport) && AirPushDeviceLink.isConnected()) {
                collector.emit(value.payload)
            }
        }
    }
