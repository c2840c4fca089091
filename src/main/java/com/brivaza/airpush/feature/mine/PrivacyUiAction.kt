/*
 * Sealed set of inputs the privacy screen can send, so a when over them can be exhaustive without
 * an else branch.
 */
package com.brivaza.airpush.feature.mine

import com.brivaza.airpush.core.model.PermissionDecision
import com.brivaza.airpush.core.model.SensitiveCapability

sealed interface PrivacyUiAction {
    data object MarkSummaryShown : PrivacyUiAction
    data class RefreshGate(val capability: SensitiveCapability) : PrivacyUiAction
    data class SyncPermission(
        val capability: SensitiveCapability,
        val decision: PermissionDecision,
        val hasFeatureConsent: Boolean,
    ) : PrivacyUiAction
    data object RevokeAllConsents : PrivacyUiAction
    /**
     * Both a nullable result and a separate failure flag are carried, so a completion can report
     * failure with no result object.
     */
    data class CompleteConsentRevocation(
        val requestId: Long,
        val hasStoppedActiveFunctions: Boolean,
        val systemPermissionRevocationResult: SystemPermissionRevocationResult?,
        val hasSystemPermissionRevocationFailed: Boolean,
    ) : PrivacyUiAction
}
