/*
 * Records a system permission decision for a sensitive capability. It wraps the decision and the
 * feature-consent flag in a PrivacyGateState and hands that to the privacy repository.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.PermissionDecision
import com.brivaza.airpush.core.model.PrivacyGateState
import com.brivaza.airpush.core.model.SensitiveCapability
import kotlin.Unit

class UpdateSystemPermissionStateUseCase(
    private val privacyRepository: PrivacyRepository,
) {
    suspend operator fun invoke(
        capability: SensitiveCapability,
        decision: PermissionDecision,
        hasFeatureConsent: Boolean,
    ) {
        // The capability goes both as the key and inside the state, so the two copies always
        // match.
        privacyRepository.setSystemPermissionState(
            capability = capability,
            state = PrivacyGateState(
                capability = capability,
                systemPermission = decision,
                hasFeatureConsent = hasFeatureConsent,
            ),
        )
    }
}
