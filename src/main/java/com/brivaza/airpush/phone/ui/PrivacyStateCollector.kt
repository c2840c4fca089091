/*
 * Keeps the activity's revocation flag in step with privacy state and posts one status message
 * when a consent revocation finishes. Two local variables hold the previous emission's id and
 * revoking flag. The message fires only when the state moves from revoking to done for the same
 * id.
 */
package com.brivaza.airpush.phone.ui

import androidx.lifecycle.Lifecycle
import com.brivaza.airpush.feature.mine.SystemPermissionRevocationResult
import com.brivaza.airpush.phone.R

internal class PrivacyStateCollector(private val activity: MainActivity) {
    suspend fun collectStates() {
        var previousRevocationId = 0L
        // Starts false, so a first emission that is already finished never shows a status.
        var previousRevoking = false
        activity.privacyViewModel.uiState.collect { state ->
            if (state.isRevokingConsents) {
                activity.setRevokingFeatureConsents(true)
                activity.completeFeatureConsentRevocation()
            } else if (state.consentRevocationId > 0L) {
                // The flag stays set while the permission coordinator still has a self-revocation
                // pending.
                activity.setRevokingFeatureConsents(activity.permissionCoordinator.hasPendingSelfRevocation())
                // Report the outcome only for the revocation that was running on the previous state.
                val justCompleted = previousRevoking && previousRevocationId == state.consentRevocationId
                if (justCompleted && !activity.isFinishing && !activity.isDestroyed &&
                    activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                ) {
                    // A failed consent revocation picks the failed-permissions or incomplete text
                    // from the system result. A success with no permissions granted shows the
                    // no-permissions text. Anything else shows no message.
                    val statusRes = when {
                        state.hasConsentRevocationFailed ->
                            if (state.hasSystemPermissionRevocationFailed) {
                                R.string.privacy_revoke_permissions_failed
                            } else {
                                R.string.privacy_revoke_incomplete
                            }
                        state.systemPermissionRevocationResult == SystemPermissionRevocationResult.NONE_GRANTED ->
                            R.string.privacy_revoke_no_permissions
                        else -> null
                    }
                    if (statusRes != null) activity.setStatus(activity.getString(statusRes))
                }
            }
            previousRevocationId = state.consentRevocationId
            previousRevoking = state.isRevokingConsents
        }
    }
}
