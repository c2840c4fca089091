/*
 * Turns each device the scan reports into an addCandidate call that carries the same bound state:
 * the request generation, the finished flag, the cancel reference, the pending continuation and
 * the discovered map. As a result, every candidate passed to one instance reaches the same map and
 * continuation.
 */
package com.brivaza.airpush.devicelink

import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.OperationResult

import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

internal class ScanNearbyCandidateHandler(
    private val repository: DeviceLinkDeviceRepository,
    private val requestGeneration: Long,
    private val isFinished: AtomicBoolean,
    private val cancelOwnedScan: Ref.ObjectRef<() -> Unit>,
    private val continuation: CancellableContinuation<OperationResult<List<DeviceTarget>>>,
    private val discovered: LinkedHashMap<String, DeviceTarget>,
) : (DeviceTarget) -> Unit {
    override fun invoke(candidate: DeviceTarget) {
        addCandidate(
            repository,
            requestGeneration,
            isFinished,
            cancelOwnedScan,
            continuation,
            discovered,
            candidate,
        )
    }
}
