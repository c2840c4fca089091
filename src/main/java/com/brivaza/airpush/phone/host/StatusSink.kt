package com.brivaza.airpush.phone.host

/** Status-callback seam for bridges that report user-facing status messages. */
fun interface StatusSink {
    /**
     * Receives text that is already resolved from string resources.
     */
    fun setStatus(message: String)
}
