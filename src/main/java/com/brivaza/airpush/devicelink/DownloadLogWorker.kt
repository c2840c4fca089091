/*
 * Downloads a device log through the gateway and completes the given deferred with either the
 * downloaded result or a failure result. While downloading, the gateway's callback stores its
 * close hook on the request under logLock and reports whether that request is still active for the
 * device's verified generation.
 */
package com.brivaza.airpush.devicelink

import android.util.Log

import com.brivaza.airpush.core.model.OperationResult

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred

internal fun DeviceLinkDeviceRepository.runDownloadLogWorker(
    downloadUrl: String,
    result: CompletableDeferred<OperationResult<String>>,
    request: DeviceLinkDeviceRepository.LogRequest,
) {
    try {
        val downloaded =
            deviceSupportGateway.downloadLog(downloadUrl) { closeConnection ->
                // Registers the close hook and reports whether the request is still the active, verified one.
                synchronized(logLock) {
                    request.closeConnection = closeConnection
                    activeLogRequest === request &&
                        AirPushDeviceLink.verifiedGeneration(request.deviceId) == request.generation
                }
            }
        // Rechecked after the download, so a request superseded meanwhile yields
        // device_log_connection_lost instead of the data.
        result.complete(
            if (isLogRequestCurrent(request)) downloaded else failure("device_log_connection_lost", true),
        )
    } catch (cause: CancellationException) {
        // Cancellation cancels the deferred and is rethrown rather than reported as a download
        // failure.
        result.cancel(cause)
        throw cause
    } catch (error: Exception) {
        Log.w("AirPushDeviceRepository", "event=device_log_download_failed error_type=${error.javaClass.simpleName}")
        result.complete(failure("device_log_download_failed", true))
    }
}
