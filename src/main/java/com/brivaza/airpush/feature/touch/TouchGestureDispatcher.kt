/*
 * Maps gesture-level calls to TouchGesture values for send, based on TouchPadMode. TOUCH sends
 * DOWN, MOVE and UP. MOUSE sends only moves, scaled by 1.6, and taps. KNOB turns horizontal travel
 * into ±1 steps. Move deltas build up and go out at most once per 16 ms of uptime, so flushMove
 * must run before up to deliver the rest. Call reset before each gesture to clear every
 * accumulator and the throttle clock.
 */
package com.brivaza.airpush.feature.touch

import android.os.SystemClock
import com.brivaza.airpush.core.model.TouchGesture
import com.brivaza.airpush.core.model.TouchGestureType

internal class TouchGestureDispatcher(
    private val mode: TouchPadMode,
    private val haptic: TouchHaptic,
    private val send: (TouchGesture) -> Boolean,
) {
    private var knobAccumulator = 0f
    private var pendingDeltaX = 0f
    private var pendingDeltaY = 0f
    /**
     * After reset this is zero, so the first move of a gesture flushes at once.
     */
    private var lastMoveSentAt = 0L

    fun reset() {
        knobAccumulator = 0f
        pendingDeltaX = 0f
        pendingDeltaY = 0f
        lastMoveSentAt = 0L
    }

    /**
     * This returns false only in TOUCH mode, when send rejects the DOWN. The caller then drops the
     * gesture.
     */
    fun down(): Boolean =
        when (mode) {
            TouchPadMode.TOUCH -> send(simpleGesture(TouchGestureType.DOWN))
            TouchPadMode.KNOB -> {
                knobAccumulator = 0f
                true
            }
            TouchPadMode.MOUSE -> true
        }

    fun up() {
        if (mode == TouchPadMode.TOUCH) {
            send(simpleGesture(TouchGestureType.UP))
        }
    }

    fun tap() {
        when (mode) {
            TouchPadMode.TOUCH,
            TouchPadMode.KNOB -> haptic.click()
            TouchPadMode.MOUSE -> haptic.tick()
        }
        val gestureType = when (mode) {
            TouchPadMode.TOUCH -> TouchGestureType.TAP
            TouchPadMode.KNOB -> TouchGestureType.KNOB_PRESS
            TouchPadMode.MOUSE -> TouchGestureType.MOUSE_TAP
        }
        send(simpleGesture(gestureType))
    }

    fun move(deltaX: Float, deltaY: Float) {
        if (mode == TouchPadMode.KNOB) {
            dispatchKnob(deltaX)
            return
        }
        // Example: after a send at t=100, moves of 3 at t=108 and 4 at t=112 are held as 7. They
        // go out with the next move at t≥116 or on flushMove.
        pendingDeltaX += deltaX
        pendingDeltaY += deltaY
        val now = SystemClock.uptimeMillis()
        // Throttle move events to roughly one per frame.
        if (now - lastMoveSentAt >= 16L) {
            flushMove()
        }
    }

    fun flushMove() {
        // With nothing pending, nothing is sent and the throttle clock is left unchanged.
        if (pendingDeltaX == 0f && pendingDeltaY == 0f) {
            return
        }
        val deltaX = pendingDeltaX
        val deltaY = pendingDeltaY
        pendingDeltaX = 0f
        pendingDeltaY = 0f
        // The timestamp is set before sending, whatever send returns.
        lastMoveSentAt = SystemClock.uptimeMillis()
        when (mode) {
            TouchPadMode.TOUCH -> send(
                TouchGesture(
                    TouchGestureType.MOVE,
                    0f,
                    0f,
                    deltaX,
                    deltaY,
                    1f,
                ),
            )
            // Knob travel never builds up here, because move sends it to dispatchKnob.
            TouchPadMode.KNOB -> Unit
            // For example, a 10 px drag is sent as 16.
            TouchPadMode.MOUSE -> send(
                TouchGesture(
                    TouchGestureType.MOUSE_MOVE,
                    0f,
                    0f,
                    deltaX * 1.6f,
                    deltaY * 1.6f,
                    1f,
                ),
            )
        }
    }

    private fun dispatchKnob(deltaX: Float) {
        // Vertical travel is ignored, and the remainder carries over. For example, 130 gives two
        // +1 steps and leaves 10, while -70 gives one -1 step and leaves -10.
        knobAccumulator += deltaX
        // Every 60 px of horizontal travel counts as one knob step.
        while (knobAccumulator >= 60f) {
            knobAccumulator -= 60f
            haptic.tick()
            send(knobGesture(1f))
        }
        while (knobAccumulator <= -60f) {
            knobAccumulator += 60f
            haptic.tick()
            send(knobGesture(-1f))
        }
    }
}
