/*
 * Lists gesture kinds, from raw touches and mouse input to knob input, navigation actions and
 * hiding the cursor.
 */
package com.brivaza.airpush.core.model

enum class TouchGestureType {
    DOWN,
    UP,
    MOVE,
    TAP,
    DOUBLE_TAP,
    MOUSE_MOVE,
    MOUSE_TAP,
    SCROLL,
    PINCH,
    KNOB,
    KNOB_PRESS,
    BACK,
    HOME,
    RECENTS,
    CURSOR_HIDE
}
