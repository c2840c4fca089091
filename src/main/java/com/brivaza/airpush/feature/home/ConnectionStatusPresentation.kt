/*
 * Pairs the display text for a connection status with whether it counts as connected.
 */
package com.brivaza.airpush.feature.home

internal class ConnectionStatusPresentation(
    val text: String,
    val isConnected: Boolean
)
