/*
 * Adapts a one-shot Boolean callback so it resumes a cancellable continuation, and ignores any
 * call once that continuation is no longer active.
 */
package com.brivaza.airpush.devicelink

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class ClassicBluetoothAcceptedCallback(
    private val continuation: CancellableContinuation<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (continuation.isActive) continuation.resume(success)
    }
}
