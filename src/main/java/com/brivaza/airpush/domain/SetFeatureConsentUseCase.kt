/*
 * Records whether consent is granted for one sensitive capability through the privacy repository,
 * returning nothing.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.SensitiveCapability

class SetFeatureConsentUseCase(
    private val privacyRepository: PrivacyRepository,
) {
    suspend operator fun invoke(capability: SensitiveCapability, isGranted: Boolean) {
        privacyRepository.setFeatureConsent(capability, isGranted)
    }
}
