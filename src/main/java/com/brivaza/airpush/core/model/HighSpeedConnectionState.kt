/*
 * Declares seven connection states, from disconnected through verifying to connected, plus failed.
 */
package com.brivaza.airpush.core.model

enum class HighSpeedConnectionState {
    DISCONNECTED,
    PREPARING,
    SEARCHING,
    CONNECTING,
    VERIFYING,
    CONNECTED,
    FAILED
}
