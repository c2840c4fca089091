/*
 * Declares the suspending privacy contract: a settings StateFlow, setters for consent and
 * permission state per capability, and marking the summary shown.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.AppSettings
import com.brivaza.airpush.core.model.PrivacyGateState
import com.brivaza.airpush.core.model.SensitiveCapability
import kotlinx.coroutines.flow.StateFlow

interface PrivacyRepository {
    val settings: StateFlow<AppSettings>
    suspend fun setFeatureConsent(capability: SensitiveCapability, isGranted: Boolean)
    suspend fun setSystemPermissionState(capability: SensitiveCapability, state: PrivacyGateState)
    suspend fun markPrivacySummaryShown()
    /**
     * Returns a PrivacyGateState for one capability, the same type that setSystemPermissionState
     * accepts.
     */
    suspend fun gate(capability: SensitiveCapability): PrivacyGateState
}
