package com.brivaza.airpush.data

import com.brivaza.airpush.core.model.LocationSnapshot
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

// Turns ringing off after 12 seconds unless a newer ring request has started since.
private suspend fun DefaultFindRepository.clearRingAfterDelay(generation: Long) {
    delay(12_000)
    // Only the ring that scheduled this clear may turn it off; any newer ring request has changed
    // the generation, so this clear does nothing.
    if (ringGeneration.get() == generation) {
        mutableLocationState.update { it.copy(ring = false) }
    }
}
