/*
 * One stroke sample with integer pixel coordinates and its own pixel width.
 */
package com.brivaza.airpush.core.model

data class HandwritingDocumentPoint(
    val xPixel: Int,
    val yPixel: Int,
    val widthPixel: Int
)
