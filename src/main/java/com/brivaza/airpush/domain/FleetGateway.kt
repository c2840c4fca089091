/*
 * Fleet calls that do not suspend, each keyed by deviceId and returning FleetGatewayResult. create
 * and join both yield the fleet's details, so a caller can treat either as entering a fleet.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.FleetDetails
import com.brivaza.airpush.core.model.FleetInvitation
import com.brivaza.airpush.core.model.FleetMapSnapshot

interface FleetGateway {
    /**
     * A successful result carries null when the phone is in no fleet.
     */
    fun refresh(deviceId: String): FleetGatewayResult<FleetDetails?>

    fun create(
        deviceId: String,
        displayName: String,
        memberName: String,
    ): FleetGatewayResult<FleetDetails>

    fun join(
        deviceId: String,
        invitationToken: String,
        memberName: String,
    ): FleetGatewayResult<FleetDetails>

    /**
     * Only a deviceId is passed, with no fleet id.
     */
    fun createInvitation(deviceId: String): FleetGatewayResult<FleetInvitation>

    fun map(deviceId: String): FleetGatewayResult<FleetMapSnapshot>

    /**
     * Success carries no value, only Unit.
     */
    fun leave(deviceId: String): FleetGatewayResult<Unit>
}
