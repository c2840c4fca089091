/*
 * When disposed, sends a CURSOR_HIDE gesture through whichever callback the State holds at that
 * moment, not one captured when the object was built.
 */
package com.brivaza.airpush.feature.touch

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.brivaza.airpush.core.model.TouchGesture
import com.brivaza.airpush.core.model.TouchGestureType

internal class CursorHideOnDispose(
    private val currentOnGesture: State<(TouchGesture) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        currentOnGesture.value(simpleGesture(TouchGestureType.CURSOR_HIDE))
    }
}
