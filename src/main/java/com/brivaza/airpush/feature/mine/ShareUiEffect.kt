/*
 * Closed set of outcomes from sharing, cloud binding and relay actions, each carrying the id or
 * model it concerns. Being sealed lets a `when` over it be checked for exhaustiveness.
 */
package com.brivaza.airpush.feature.mine

import com.brivaza.airpush.core.model.CloudBinding
import com.brivaza.airpush.core.model.ShareInvitation

sealed interface ShareUiEffect {
    data class InvitationCreated(val invitation: ShareInvitation) : ShareUiEffect
    /**
     * deviceId is nullable, so handlers must cope with an acceptance that carries no device id.
     */
    data class InvitationAccepted(val deviceId: String?) : ShareUiEffect
    data class PermissionsUpdated(val shareId: String) : ShareUiEffect
    data class ShareRevoked(val shareId: String) : ShareUiEffect
    data class CloudBindingCompleted(val binding: CloudBinding) : ShareUiEffect
    data object CloudRelayStarted : ShareUiEffect
    data object CloudRelayCompleted : ShareUiEffect
    data class ShowFailure(val code: String) : ShareUiEffect
}
