/*
 * Returns the share repository's cloudBinding StateFlow, whose value may be null, without wrapping
 * it.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.CloudBinding
import kotlinx.coroutines.flow.StateFlow

class ObserveCloudBindingUseCase(private val shareRepository: ShareRepository) {
    operator fun invoke(): StateFlow<CloudBinding?> = shareRepository.cloudBinding
}
