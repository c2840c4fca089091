/*
 * Pairs one capability with its system permission and a separate feature consent flag.
 */
package com.brivaza.airpush.core.model

data class PrivacyGateState(
    val capability: SensitiveCapability,
    val systemPermission: PermissionDecision,
    val hasFeatureConsent: Boolean,
) {
    /**
     * Only GRANTED plus consent opens the gate; UNKNOWN, DENIED or PERMANENTLY_DENIED always
     * block.
     */
    val canUseFeature: Boolean
        get() = systemPermission == PermissionDecision.GRANTED && hasFeatureConsent
}
