/*
 * Invokes the stored scan cancel function on each call, whatever the cause. If none has been
 * stored yet, it throws UninitializedPropertyAccessException.
 */
package com.brivaza.airpush.devicelink

import kotlin.jvm.internal.Ref

internal class ScanNearbyCancelHandler(
    private val cancelOwnedScan: Ref.ObjectRef<() -> Unit>,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        (cancelOwnedScan.element
            ?: throw UninitializedPropertyAccessException("lateinit property cancelOwnedScan has not been initialized"))()
    }
}
