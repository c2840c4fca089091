/*
 * Records one pointer stroke from touch-down to release and appends it to the shared strokes list.
 * While the pointer moves, currentPoints and currentStrokeColor hold the in-progress stroke. The
 * colour is fixed at touch-down, and the points are emptied once the stroke is saved. It must run
 * inside a pointer-input scope.
 */
package com.brivaza.airpush.feature.transfer

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.handwritingStroke(
    currentPoints: MutableList<Offset>,
    strokes: MutableList<ComposeInkStroke>,
    selectedColor: MutableState<Color>,
    currentStrokeColor: MutableState<Color>,
) {
    // requireUnconsumed = false lets a stroke start even if another handler already consumed the
    // down event.
    val down = awaitFirstDown(requireUnconsumed = false)
    // The colour is captured at touch-down, so changing the selection mid-drag leaves this
    // stroke's colour unchanged.
    currentStrokeColor.value = selectedColor.value
    currentPoints.clear()
    currentPoints += down.position
    // drag suspends until the pointer lifts or is cancelled. It appends each move position and
    // consumes it.
    drag(down.id) { change ->
        currentPoints += change.position
        change.consume()
    }
    // A single tap becomes a one-pixel segment so it still draws a dot.
    if (currentPoints.size == 1) {
        val point = currentPoints.first()
        // A tap at x = 50 adds x = 51. At the right edge, where x equals the width, the value is
        // clamped and both points coincide.
        currentPoints += point.copy(
            x = (point.x + 1f).coerceAtMost(size.width.toFloat()),
        )
    }
    if (currentPoints.isNotEmpty()) {
        // toList copies the points, so clearing currentPoints below leaves the saved stroke
        // intact.
        strokes += ComposeInkStroke(
            color = currentStrokeColor.value,
            points = currentPoints.toList(),
        )
    }
    // Emptied so the next stroke starts fresh and the live points no longer repeat the saved
    // stroke.
    currentPoints.clear()
}
