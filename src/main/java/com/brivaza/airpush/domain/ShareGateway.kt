/*
 * Declares non-suspending share operations: listing shares, creating and accepting invitations,
 * changing permissions and revoking a share. Each outcome comes back as a ShareGatewayResult.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.DeviceShare
import com.brivaza.airpush.core.model.ShareInvitation

interface ShareGateway {
    fun refreshShares(): ShareGatewayResult<List<DeviceShare>>
    fun createInvitation(deviceId: String): ShareGatewayResult<ShareInvitation>
    fun acceptInvitation(token: String): ShareGatewayResult<Unit>
    fun updatePermissions(
        shareId: String,
        canViewLocation: Boolean,
        canViewTrajectory: Boolean,
    ): ShareGatewayResult<Unit>
    fun revokeShare(shareId: String): ShareGatewayResult<Unit>
}
