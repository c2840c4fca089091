/*
 * Groups gate states keyed by capability, plus whether the privacy summary was shown.
 */
package com.brivaza.airpush.core.model

data class PrivacySettings(
    val gates: Map<SensitiveCapability, PrivacyGateState>,
    val hasShownPrivacySummary: Boolean,
)
