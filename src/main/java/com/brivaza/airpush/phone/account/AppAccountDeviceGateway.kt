/*
 * Adapts AirPushDeviceApi to the domain AccountDeviceGateway. Each operation reads the stored
 * access token, calls the API, and on a 401 refreshes the token once and retries once. API
 * failures are mapped to prefixed lowercase codes with a retry flag.
 */
package com.brivaza.airpush.phone.account

import android.content.Context
import com.brivaza.airpush.core.model.AccountBoundDevice
import com.brivaza.airpush.domain.AccountDeviceGateway
import com.brivaza.airpush.domain.AccountDeviceGatewayResult
import java.util.Locale

class AppAccountDeviceGateway(context: Context) : AccountDeviceGateway {
    private val applicationContext = context.applicationContext

    override fun loadBoundDevices(): AccountDeviceGatewayResult<List<AccountBoundDevice>> {
        val token = AuthApi.validAccess(applicationContext).trim()
        // A missing token fails without a network call and is not retryable.
        if (token.isEmpty()) return failure("account_device_auth_required", canRetry = false)
        val (devices, failed) = AirPushDeviceApi.load(token)
        devices?.let { return AccountDeviceGatewayResult.Success(it) }
        // Only a 401 leads to a refresh; every other failure is mapped directly.
        if (failed?.status != HTTP_UNAUTHORIZED) return failure(failed)
        val refreshed = AuthApi.refreshAirPushAccess(applicationContext, token)
        // An empty refreshed token means the refresh failed, so sign-in is required.
        if (refreshed.isEmpty()) return failure("account_device_auth_required", canRetry = false)
        val (retryDevices, retryFailure) = AirPushDeviceApi.load(refreshed)
        retryDevices?.let { return AccountDeviceGatewayResult.Success(it) }
        // A second failure, including another 401, is returned as is without further refreshes.
        return failure(retryFailure)
    }

    override fun unbindDevice(deviceId: String): AccountDeviceGatewayResult<Unit> {
        val token = AuthApi.validAccess(applicationContext).trim()
        if (token.isEmpty()) return failure("account_device_auth_required", canRetry = false)
        val failed = AirPushDeviceApi.unbind(token, deviceId)
            ?: return AccountDeviceGatewayResult.Success(Unit)
        if (failed.status != HTTP_UNAUTHORIZED) return failure(failed)
        val refreshed = AuthApi.refreshAirPushAccess(applicationContext, token)
        if (refreshed.isEmpty()) return failure("account_device_auth_required", canRetry = false)
        val retryFailure = AirPushDeviceApi.unbind(refreshed, deviceId)
        return if (retryFailure == null) AccountDeviceGatewayResult.Success(Unit) else failure(retryFailure)
    }

    private fun failure(
        failed: AirPushDeviceApi.Failure?,
    ): AccountDeviceGatewayResult.Failure {
        // Failure("HTTP_404", 404) becomes account_device_http_404; a null failure maps to
        // account_device_network.
        val code = "account_device_${failed?.code?.lowercase(Locale.ROOT) ?: "network"}"
        // Only statuses 408..599 are retryable: 503 is, while 404 and the NETWORK status 0 are
        // not.
        val retryable = failed != null && failed.status in 408..599
        return failure(code, retryable)
    }

    private fun failure(code: String, canRetry: Boolean) =
        AccountDeviceGatewayResult.Failure(code = code, canRetry = canRetry)

    private companion object {
        const val HTTP_UNAUTHORIZED = 401
    }
}
