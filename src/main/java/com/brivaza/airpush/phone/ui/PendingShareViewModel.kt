/*
 * Holds one shared text or file at a time while a device to send it to is chosen, either
 * automatically or by the user. acceptText or acceptFile stores the payload, resets all target
 * state and issues a new request id. confirmTarget then records the chosen target for that id.
 * canDispatchTo decides whether a given connected ShareTarget matches the recorded target, and
 * clear with the same id drops everything. confirmTarget and clear both reject ids other than the
 * current one, so callbacks from an earlier share cannot change a newer one.
 */
package com.brivaza.airpush.phone.ui

import android.net.Uri

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.LinkTransport
import com.brivaza.airpush.core.model.ShareTarget

internal class PendingShareViewModel : ViewModel() {
    var pendingSharedText: String? = null
        private set
    var pendingSharedUri: Uri? = null
        private set
    /**
     * This is Compose state, so observers recompose when a share arrives or is cleared; the other
     * fields are plain vars.
     */
    var pendingSharedRequestId by mutableStateOf<Long?>(null)
        private set
    var shouldRequireControlForPendingShare = false
        private set
    var expectedTarget: DeviceTarget? = null
        private set
    var hasAttemptedAutomaticTarget = false
        private set
    var isAwaitingTargetSelection = false
        private set
    var hasRequestedTargetSelection = false
        private set
    var previousConnectionOwnerGeneration: Long? = null
        private set
    private var nextSharedRequestId = 0L

    /**
     * Non-null only while a request exists and no target has been confirmed for it yet.
     */
    val selectionRequestId: Long?
        get() = pendingSharedRequestId?.takeIf { isAwaitingTargetSelection }

    fun acceptText(sharedText: String, shouldRequireControl: Boolean) {
        pendingSharedUri = null
        pendingSharedText = sharedText
        shouldRequireControlForPendingShare = shouldRequireControl
        resetPendingTarget()
        // Ids start at 1 and only grow, so a new share gets an id different from the earlier ones,
        // even after clear.
        nextSharedRequestId += 1L
        pendingSharedRequestId = nextSharedRequestId
    }

    fun acceptFile(sharedFileUri: Uri) {
        pendingSharedText = null
        pendingSharedUri = sharedFileUri
        shouldRequireControlForPendingShare = false
        resetPendingTarget()
        nextSharedRequestId += 1L
        pendingSharedRequestId = nextSharedRequestId
    }

    fun onHostCreated() {
        hasRequestedTargetSelection = false
    }

    fun markAutomaticTargetAttempted() {
        hasAttemptedAutomaticTarget = true
    }

    fun markTargetSelectionRequested() {
        hasRequestedTargetSelection = true
    }

    fun confirmTarget(
        requestId: Long,
        target: DeviceTarget,
        previousOwnerGeneration: Long?,
    ): Boolean {
        val activeRequestId = pendingSharedRequestId ?: return false
        if (activeRequestId != requestId) return false
        expectedTarget = target
        previousConnectionOwnerGeneration = previousOwnerGeneration
        isAwaitingTargetSelection = false
        return true
    }

    fun canDispatchTo(shareTarget: ShareTarget): Boolean {
        val expected = expectedTarget ?: return false
        if (isAwaitingTargetSelection) return false
        val previousGeneration = previousConnectionOwnerGeneration
        val currentGeneration = shareTarget.connectionOwnerGeneration
        // A connection whose owner generation equals the one recorded at confirmation counts as
        // the old link, not a new one. A null recorded generation skips this check.
        if (previousGeneration != null && previousGeneration == currentGeneration) return false

        // A blank id or "car-unknown" (compared ignoring case) means no specific peer is required,
        // so any deviceId passes the peer check.
        val expectedPeerId = if (expected.deviceId.isNullOrBlank() || expected.deviceId.equals("car-unknown", true)) {
            null
        } else {
            expected.deviceId
        }
        val peerMatches = expectedPeerId == null || shareTarget.target.deviceId == expectedPeerId
        if (!peerMatches) return false

        val selectedTargetConnected = shareTarget.target.transport == expected.transport &&
            shareTarget.target.address.equals(expected.address, ignoreCase = true)
        // Example: if BLE with id X was expected and Classic with id X is connected, this passes
        // even though the transport and address differ.
        val verifiedFallbackConnected = expectedPeerId != null &&
            expected.transport == LinkTransport.BLUETOOTH_LOW_ENERGY &&
            shareTarget.target.transport == LinkTransport.BLUETOOTH_CLASSIC &&
            shareTarget.target.deviceId == expectedPeerId
        return selectedTargetConnected || verifiedFallbackConnected
    }

    fun clear(requestId: Long): Boolean {
        if (pendingSharedRequestId != requestId) return false
        pendingSharedText = null
        pendingSharedUri = null
        shouldRequireControlForPendingShare = false
        resetPendingTarget()
        // Overrides the true set by resetPendingTarget, so selectionRequestId becomes null after a
        // clear.
        isAwaitingTargetSelection = false
        pendingSharedRequestId = null
        return true
    }

    private fun resetPendingTarget() {
        expectedTarget = null
        isAwaitingTargetSelection = true
        hasAttemptedAutomaticTarget = false
        hasRequestedTargetSelection = false
        previousConnectionOwnerGeneration = null
    }
}
