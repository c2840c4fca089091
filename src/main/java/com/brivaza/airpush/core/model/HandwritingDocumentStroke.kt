/*
 * Pairs an RGB colour integer with the list of points making up one stroke.
 */
package com.brivaza.airpush.core.model

data class HandwritingDocumentStroke(
    val colorRgb: Int,
    val points: List<HandwritingDocumentPoint>
)
