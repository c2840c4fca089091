/*
 * Finishes a nearby-device scan with a failure: invoked with a reason code, it logs a warning and
 * builds the result with repository.failure(code, true). It then calls scanNearbyComplete with the
 * same kinds of state that ScanCompleteAction uses.
 */
package com.brivaza.airpush.devicelink

import android.util.Log

import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.OperationResult

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

/**
 * Takes the reason code as its single String argument, matching a (String) -> Unit callback.
 */
internal class ScanFailureAction(
    private val traceId: String,
    private val repository: DeviceLinkDeviceRepository,
    private val continuation: CancellableContinuation<OperationResult<List<DeviceTarget>>>,
    private val isFinished: AtomicBoolean,
    private val cancelOwnedScan: Ref.ObjectRef<(() -> Unit)?>,
) : (String) -> Unit {
    override fun invoke(code: String) {
        Log.w("AirPushDeviceRepository", "event=device_scan_failed trace_id=$traceId reason=$code")
        // cancelOwnedScanLater is true here but false on the success path.
        scanNearbyComplete(
            repository = repository,
            continuation = continuation,
            isFinished = isFinished,
            cancelOwnedScan = cancelOwnedScan,
            traceId = traceId,
            result = repository.failure(code, true),
            cancelOwnedScanLater = true,
        )
    }
}
