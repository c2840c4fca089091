/*
 * Wraps an AccountDeletionUi as a no-argument function that calls openGoogleConnections when
 * invoked, in the same shape as OpenAccountReference.
 */
package com.brivaza.airpush.phone.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [AccountDeletionUi.openGoogleConnections]. */
internal class OpenGoogleConnectionsReference(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    AccountDeletionUi::class.java,
    "openGoogleConnections",
    "openGoogleConnections()V",
    0,
), () -> Any? {
    /**
     * A receiver of any other type throws ClassCastException here.
     */
    override fun invoke() {
        (receiver as AccountDeletionUi).openGoogleConnections()
    }
}
