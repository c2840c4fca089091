package com.brivaza.airpush.devicelink

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * One gps frame waiting for a transport. It is worth sending only while its sender still owns the
 * share and the fix is younger than GPS_FRAME_LIFETIME_NANOS; complete reports the outcome once.
 */
internal class GpsWriteRequest(
    private val message: JSONObject,
    private val capturedElapsedNanos: Long,
    private val isCurrent: () -> Boolean,
    private val onWritten: (Boolean) -> Unit,
) {
    private val isCompleted = AtomicBoolean(false)

    val shareId: Long = message.optLong("share_id")

    /** Nanoseconds left before the frame expires, 0 once it has. */
    fun remainingLifetimeNanos(nowElapsedNanos: Long): Long =
        (capturedElapsedNanos + GPS_FRAME_LIFETIME_NANOS - nowElapsedNanos).coerceAtLeast(0L)

    /** Milliseconds left, rounded up so a frame with any time left never reads as expired. */
    fun remainingLifetimeMillis(nowElapsedNanos: Long): Long =
        (remainingLifetimeNanos(nowElapsedNanos) + 999_999L) / 1_000_000L

    /** The UTF-8 JSON of the frame, or null once it is completed, stale or expired. */
    fun frameIfCurrent(): ByteArray? {
        if (isCompleted.get() || !isCurrent()) return null
        if (remainingLifetimeNanos(SystemClock.elapsedRealtimeNanos()) == 0L) return null
        return message.toString().toByteArray(Charsets.UTF_8)
    }

    fun complete(delivered: Boolean) {
        if (isCompleted.compareAndSet(false, true)) onWritten(delivered)
    }

    private companion object {
        const val GPS_FRAME_LIFETIME_NANOS = 5_000_000_000L
    }
}
