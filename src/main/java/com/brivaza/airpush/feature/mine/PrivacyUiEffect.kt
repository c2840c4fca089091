/*
 * Sealed set of outcomes for the privacy screen: a failure code string, a refreshed gate state, or
 * a consents-revoked signal.
 */
package com.brivaza.airpush.feature.mine

import com.brivaza.airpush.core.model.PrivacyGateState

sealed interface PrivacyUiEffect {
    data class ShowFailure(val code: String) : PrivacyUiEffect
    data class GateRefreshed(val gate: PrivacyGateState) : PrivacyUiEffect
    data object ConsentsRevoked : PrivacyUiEffect
}
