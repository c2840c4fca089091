/*
 * Returns the transfer repository's clipboardEvents Flow of ClipboardEvent values, with no
 * filtering or mapping of its own.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.ClipboardEvent
import kotlinx.coroutines.flow.Flow

class ObserveClipboardEventsUseCase(private val transferRepository: TransferRepository) {
    operator fun invoke(): Flow<ClipboardEvent> = transferRepository.clipboardEvents
}
