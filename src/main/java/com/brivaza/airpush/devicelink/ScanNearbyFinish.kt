/*
 * Ends a nearby scan with a successful result. Each invocation calls complete with the bound
 * continuation, finished flag, cancel reference and trace id, along with a Success that wraps a
 * snapshot of the discovered map taken at the moment of the call.
 */
package com.brivaza.airpush.devicelink

import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.OperationResult

import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

internal class ScanNearbyFinish(
    private val discovered: LinkedHashMap<String, DeviceTarget>,
    private val repository: DeviceLinkDeviceRepository,
    private val continuation: CancellableContinuation<OperationResult<List<DeviceTarget>>>,
    private val isFinished: AtomicBoolean,
    private val cancelOwnedScan: Ref.ObjectRef<() -> Unit>,
    private val traceId: String,
) : () -> Unit {
    override fun invoke() {
        complete(
            repository,
            continuation,
            isFinished,
            cancelOwnedScan,
            traceId,
            OperationResult.Success(snapshot(discovered)),
            true,
        )
    }
}
