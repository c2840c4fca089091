/*
 * Seven cast phases, running from idle through playback to the completed and failed outcomes.
 */
package com.brivaza.airpush.core.model

enum class CastPhase {
    IDLE,
    PREPARING,
    PLAYING,
    PAUSED,
    STOPPING,
    COMPLETED,
    FAILED,
}
