/*
 * Picks how TouchGestureDispatcher maps touches: mouse moves, touch events, or knob steps.
 */
package com.brivaza.airpush.feature.touch

enum class TouchPadMode {
    MOUSE,
    TOUCH,
    KNOB,
}
