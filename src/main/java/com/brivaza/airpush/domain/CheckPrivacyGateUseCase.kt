/*
 * Reads the privacy gate state for one sensitive capability from the privacy repository. The call
 * suspends and returns the state directly, with no result wrapper.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.PrivacyGateState
import com.brivaza.airpush.core.model.SensitiveCapability

class CheckPrivacyGateUseCase(private val privacyRepository: PrivacyRepository) {

    suspend operator fun invoke(capability: SensitiveCapability): PrivacyGateState {
        return privacyRepository.gate(capability)
    }
}
