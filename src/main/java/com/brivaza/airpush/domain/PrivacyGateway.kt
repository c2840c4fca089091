/*
 * Declares non-suspending privacy storage operations: loading settings, recording feature consent
 * and system permission decisions for each capability, and marking the summary shown.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.AppSettings
import com.brivaza.airpush.core.model.PermissionDecision
import com.brivaza.airpush.core.model.SensitiveCapability

interface PrivacyGateway {
    fun loadSettings(): AppSettings
    fun setFeatureConsent(capability: SensitiveCapability, isGranted: Boolean)
    fun setSystemPermissionState(capability: SensitiveCapability, decision: PermissionDecision)
    fun markPrivacySummaryShown()
}
