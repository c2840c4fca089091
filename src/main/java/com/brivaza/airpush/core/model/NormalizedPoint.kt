/*
 * Holds a point as two float ratios, one per axis; no range is checked here.
 */
package com.brivaza.airpush.core.model

data class NormalizedPoint(val xRatio: Float, val yRatio: Float)
