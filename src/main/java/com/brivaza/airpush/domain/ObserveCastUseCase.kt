/*
 * Returns the cast repository's castState StateFlow directly, so callers share the repository's
 * current snapshot.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.CastSnapshot
import kotlinx.coroutines.flow.StateFlow

class ObserveCastUseCase(private val castRepository: CastRepository) {
    operator fun invoke(): StateFlow<CastSnapshot> = castRepository.castState
}
