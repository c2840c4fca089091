/*
 * Declares blocking, non-suspending calls that list the account's bound devices and unbind one,
 * each wrapped in a gateway result.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.AccountBoundDevice

interface AccountDeviceGateway {
    fun loadBoundDevices(): AccountDeviceGatewayResult<List<AccountBoundDevice>>

    fun unbindDevice(deviceId: String): AccountDeviceGatewayResult<Unit>
}
