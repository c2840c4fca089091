/*
 * Holds a canvas size and base width, both in pixels, plus the list of strokes.
 */
package com.brivaza.airpush.core.model

data class HandwritingDocument(
    val canvasWidthPixels: Int,
    val canvasHeightPixels: Int,
    val baseWidthPixels: Int,
    val strokes: List<HandwritingDocumentStroke>
)
