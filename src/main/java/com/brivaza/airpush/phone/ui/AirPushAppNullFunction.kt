/*
 * Singleton no-argument function object whose every call returns null.
 */
package com.brivaza.airpush.phone.ui

private object AirPushAppNullFunction : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
