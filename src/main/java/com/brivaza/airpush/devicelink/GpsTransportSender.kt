package com.brivaza.airpush.devicelink

import org.json.JSONObject

/**
 * The GPS side of one BLE or Classic link, captured while that link is ready. Location frames go
 * through sendLocation, which keeps only the newest pending frame; control messages such as
 * gps_stop go through sendControl like any other frame of that link.
 */
internal interface GpsTransportSender {
    /**
     * True when the request was taken; whether it reached the car is reported later through the
     * request's complete.
     */
    fun sendLocation(request: GpsWriteRequest): Boolean

    /** Withdraws a frame of this share that is still waiting to be written. */
    fun cancelPending(shareId: Long)

    fun sendControl(message: JSONObject): Boolean
}
