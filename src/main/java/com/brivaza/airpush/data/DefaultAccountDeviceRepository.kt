/*
 * Adapts an AccountDeviceGateway to AccountDeviceRepository: each call runs on the injected
 * dispatcher, and the gateway's Success or Failure becomes an OperationResult. On failure, a
 * warning logs the trace id and code, and then the code and retry flag are wrapped in an
 * OperationFailure. The trace id never reaches the gateway.
 */
package com.brivaza.airpush.data

import android.util.Log
import com.brivaza.airpush.core.model.AccountBoundDevice
import com.brivaza.airpush.core.model.OperationFailure
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.domain.AccountDeviceGateway
import com.brivaza.airpush.domain.AccountDeviceGatewayResult
import com.brivaza.airpush.domain.AccountDeviceRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class DefaultAccountDeviceRepository(
    private val accountDeviceGateway: AccountDeviceGateway,
    private val ioDispatcher: CoroutineDispatcher,
) : AccountDeviceRepository {
    override suspend fun loadBoundDevices(traceId: String): OperationResult<List<AccountBoundDevice>> =
        withContext(ioDispatcher) {
            // The when covers the two gateway result cases, and a success passes its device list
            // through unchanged.
            when (val result = accountDeviceGateway.loadBoundDevices()) {
                is AccountDeviceGatewayResult.Success -> OperationResult.Success(result.value)
                is AccountDeviceGatewayResult.Failure -> {
                    Log.w(
                        TAG,
                        "event=account_devices_load_failed trace_id=$traceId code=${result.code}",
                    )
                    // Only the code and canRetry carry over into the repository failure.
                    OperationResult.Failure(OperationFailure(result.code, result.canRetry))
                }
            }
        }

    override suspend fun unbindDevice(
        deviceId: String,
        traceId: String,
    ): OperationResult<Unit> = withContext(ioDispatcher) {
        // Any success value from the gateway is dropped and replaced by Unit.
        when (val result = accountDeviceGateway.unbindDevice(deviceId)) {
            is AccountDeviceGatewayResult.Success -> OperationResult.Success(Unit)
            is AccountDeviceGatewayResult.Failure -> {
                // The log names the trace id and code but not the device id.
                Log.w(
                    TAG,
                    "event=account_device_unbind_failed trace_id=$traceId code=${result.code}",
                )
                OperationResult.Failure(OperationFailure(result.code, result.canRetry))
            }
        }
    }

    private companion object {
        const val TAG = "AirPushAccountDeviceRepo"
    }
}
