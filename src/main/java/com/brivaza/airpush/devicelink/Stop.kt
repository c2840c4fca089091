/*
 * Delegates to finishStop with the application context and owner generation.
 */
package com.brivaza.airpush.devicelink

import android.content.Context

internal suspend fun stop(context: Context, generation: Long) {
    AirPushConnectionService.finishStop(context.applicationContext, generation)
}
