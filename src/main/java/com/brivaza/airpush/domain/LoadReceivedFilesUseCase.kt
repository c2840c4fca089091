/*
 * Exposes the received-files repository's observe flow, so collectors receive each list of files
 * the flow emits.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.ReceivedFile
import kotlinx.coroutines.flow.Flow

class LoadReceivedFilesUseCase(
    private val repository: ReceivedFilesRepository,
) {
    operator fun invoke(): Flow<List<ReceivedFile>> = repository.observe()
}
