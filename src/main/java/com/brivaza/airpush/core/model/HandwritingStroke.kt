/*
 * Describes a stroke by normalized points, an ARGB colour held as Long, and a width ratio.
 */
package com.brivaza.airpush.core.model

data class HandwritingStroke(
    val points: List<NormalizedPoint>,
    val colorArgb: Long,
    val widthRatio: Float
)
