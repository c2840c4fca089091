/*
 * Follows one pointer from its first down until it is released and turns that touch into calls on
 * a TouchGestureDispatcher. A release that never moved past the slop becomes a tap. Crossing the
 * slop starts a remote down, and later movement becomes moves. A release after that flushes the
 * pending moves and then sends up. The dispatcher is reset on each new down, so no deltas carry
 * over from the last touch. If down() is refused, the function returns at once, with no up or tap.
 */
package com.brivaza.airpush.feature.touch

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.awaitTouchGesture(
    dispatcher: TouchGestureDispatcher,
    touchSlop: Float,
) {
    // Passing requireUnconsumed = false starts tracking even if another modifier already consumed
    // the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    dispatcher.reset()
    var movedBeyondSlop = false
    var hasRemoteDown = false
    var lastPosition = down.position
    while (true) {
        val event = awaitPointerEvent()
        // If the tracked pointer drops out of the event, the loop ends and no up or tap is sent.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (change.pressed) {
            val currentPosition = change.position
            if (!movedBeyondSlop) {
                val totalDelta = currentPosition - down.position
                // The slop is checked per axis against the distance from the original down. For
                // example, with touchSlop 8, a delta of (5, 9) crosses it because y is past 8.
                if (abs(totalDelta.x) > touchSlop || abs(totalDelta.y) > touchSlop) {
                    movedBeyondSlop = true
                    hasRemoteDown = dispatcher.down()
                    if (!hasRemoteDown) {
                        // A refused down ends the gesture here, so no tap or up follows.
                        return
                    }
                    // The first move carries the whole offset from the down position, so the
                    // distance spent crossing the slop is not lost.
                    dispatcher.move(totalDelta.x, totalDelta.y)
                    lastPosition = currentPosition
                }
            } else if (hasRemoteDown) {
                // After that, each delta is taken from the last position sent, so nothing is
                // counted twice.
                val delta = currentPosition - lastPosition
                if (delta.x != 0f || delta.y != 0f) {
                    dispatcher.move(delta.x, delta.y)
                    lastPosition = currentPosition
                }
            }
            if (change.positionChanged()) {
                change.consume()
            }
        } else {
            if (hasRemoteDown) {
                dispatcher.flushMove()
                dispatcher.up()
            } else if (!movedBeyondSlop) {
                // A release that stayed within the slop counts as a tap.
                dispatcher.tap()
            }
            break
        }
    }
}
