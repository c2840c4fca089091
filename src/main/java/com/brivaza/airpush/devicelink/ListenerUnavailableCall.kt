/*
 * A reusable function object that calls onUnavailable on whatever listener it is applied to.
 */
package com.brivaza.airpush.devicelink

internal object ListenerUnavailableCall : (AirPushDeviceLink.Listener) -> Unit {
            override fun invoke(listener: AirPushDeviceLink.Listener) {
                listener.onUnavailable()
            }
        }
