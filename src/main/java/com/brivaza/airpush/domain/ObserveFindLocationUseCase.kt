/*
 * Returns the find repository's locationState StateFlow of LocationSnapshot values and passes it
 * through unchanged.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.LocationSnapshot
import kotlinx.coroutines.flow.StateFlow

class ObserveFindLocationUseCase(private val findRepository: FindRepository) {
    operator fun invoke(): StateFlow<LocationSnapshot> = findRepository.locationState
}
