/*
 * Builds a tap detector that calls the callback held in the given State, if one is set. The State
 * is read at tap time, so the latest callback is used.
 */
package com.brivaza.airpush.feature.mine

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal fun moreFeaturesDialogContainerPointerHandler(
    currentOnOutsideClickDelegate: State<(() -> Unit)?>,
): PointerInputEventHandler = {
    detectTapGestures(onTap = { currentOnOutsideClickDelegate.value?.invoke() })
}
