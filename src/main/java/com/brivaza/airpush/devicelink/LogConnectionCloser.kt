/*
 * Runs a log connection's close hook and logs a warning with the error type instead of letting any
 * close failure propagate.
 */
package com.brivaza.airpush.devicelink

import android.util.Log

internal fun closeLogConnection(closeConnection: () -> Unit) {
    runCatching { closeConnection() }
        .getOrElse { error ->
            Log.w(
                "AirPushDeviceRepository",
                "event=device_log_close_failed error_type=${error.javaClass.simpleName}",
            )
        }
}
