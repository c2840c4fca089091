/*
 * Pairs the privacy screen state with the coordinator's self-revocation stage and reacts to each
 * combined emission, either by closing the task or by opening the permission settings.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.feature.mine.SystemPermissionRevocationResult
import com.brivaza.airpush.phone.host.PrivacyPermissionCoordinator
import kotlinx.coroutines.flow.combine

/** 订阅隐私中心状态和敏感权限协调器，统一处理撤销路径和退出协议。 */
suspend fun MainActivity.collectPrivacyState() {
    combine(
        privacyViewModel.uiState,
        permissionCoordinator.selfRevocationStage,
    ) { privacyState, selfRevocationStage -> privacyState to selfRevocationStage }.collect { (state, stage) ->
        if (isFinishing || isDestroyed || isChangingConfigurations) return@collect
        // True when the view model is revoking consents or the coordinator is at any stage other
        // than IDLE.
        revokingFeatureConsents = state.isRevokingConsents ||
            stage != PrivacyPermissionCoordinator.SelfRevocationStage.IDLE
        // An accepted self-revocation closes the task right away and skips the result check.
        if (stage == PrivacyPermissionCoordinator.SelfRevocationStage.ACCEPTED) {
            finishAndRemoveTask()
            return@collect
        }
        // The result is fetched for this revocation id; a null result or NONE_GRANTED does
        // nothing.
        when (privacyViewModel.claimSystemPermissionRevocationResult(state.consentRevocationId)) {
            null, SystemPermissionRevocationResult.NONE_GRANTED -> Unit
            SystemPermissionRevocationResult.SCHEDULED -> finishAndRemoveTask()
            SystemPermissionRevocationResult.SETTINGS_REQUIRED -> {
                openRuntimePermissionSettings(null)
            }
        }
    }
}
