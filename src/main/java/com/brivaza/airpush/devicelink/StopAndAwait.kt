/*
 * Behaves like stop, calling finishStop with the application context and generation.
 */
package com.brivaza.airpush.devicelink

import android.content.Context

internal suspend fun stopAndAwait(context: Context, generation: Long) {
    AirPushConnectionService.finishStop(context.applicationContext, generation)
}
