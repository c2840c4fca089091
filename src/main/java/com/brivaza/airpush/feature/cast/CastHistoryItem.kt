/*
 * Holds one past cast entry as plain strings, replayed via ReplayHistory.
 */
package com.brivaza.airpush.feature.cast

data class CastHistoryItem(
    val id: String,
    val title: String,
    val mediaKind: String,
    val contentUri: String,
)
