/*
 * Finishes a nearby-device scan successfully: when invoked, it takes a snapshot of the discovered
 * map and logs how many devices it holds. It then hands a Success result to scanNearbyComplete,
 * together with the continuation, finished flag and cancel-hook reference it was built with.
 */
package com.brivaza.airpush.devicelink

import android.util.Log

import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.OperationResult

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

/**
 * Is itself a no-argument function, so it can be passed anywhere a () -> Unit completion callback
 * is expected.
 */
internal class ScanCompleteAction(
    private val traceId: String,
    private val discovered: LinkedHashMap<String, DeviceTarget>,
    private val repository: DeviceLinkDeviceRepository,
    private val continuation: CancellableContinuation<OperationResult<List<DeviceTarget>>>,
    private val isFinished: AtomicBoolean,
    private val cancelOwnedScan: Ref.ObjectRef<(() -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        val devices = scanNearbySnapshot(discovered)
        Log.i("AirPushDeviceRepository", "event=device_scan_completed trace_id=$traceId count=${devices.size}")
        // Passes cancelOwnedScanLater = false, while ScanFailureAction passes true.
        scanNearbyComplete(
            repository = repository,
            continuation = continuation,
            isFinished = isFinished,
            cancelOwnedScan = cancelOwnedScan,
            traceId = traceId,
            result = OperationResult.Success(devices),
            cancelOwnedScanLater = false,
        )
    }
}
