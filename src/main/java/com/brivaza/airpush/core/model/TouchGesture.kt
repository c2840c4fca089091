/*
 * Carries one touch gesture: its type, ratio position, deltas and scale.
 */
package com.brivaza.airpush.core.model

data class TouchGesture(
    val type: TouchGestureType,
    val xRatio: Float,
    val yRatio: Float,
    val deltaX: Float,
    val deltaY: Float,
    val scale: Float
)
