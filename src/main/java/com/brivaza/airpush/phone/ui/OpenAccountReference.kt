/*
 * Wraps an AccountDeletionUi as a no-argument function that calls its open method when invoked.
 */
package com.brivaza.airpush.phone.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [AccountDeletionUi.open]. */
internal class OpenAccountReference(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    AccountDeletionUi::class.java,
    "open",
    "open()V",
    0,
), () -> Any? {
    /**
     * A receiver of any other type throws ClassCastException here.
     */
    override fun invoke() {
        (receiver as AccountDeletionUi).open()
    }
}
