/*
 * Snapshot of the privacy screen as a data class, so changes are made with copy(): settings,
 * progress flags, and the latest revocation id and outcome.
 */
package com.brivaza.airpush.feature.mine

import com.brivaza.airpush.core.model.AppSettings

data class PrivacyUiState(
    val settings: AppSettings,
    val isUpdating: Boolean,
    val isRevokingConsents: Boolean,
    val consentRevocationId: Long,
    val hasConsentRevocationFailed: Boolean,
    val hasSystemPermissionRevocationFailed: Boolean,
    val systemPermissionRevocationResult: SystemPermissionRevocationResult?,
)
