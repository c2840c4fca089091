/*
 * Defines the closed set of inputs the touch screen can send: enter, exit, a single gesture, or a
 * handwriting document.
 */
package com.brivaza.airpush.feature.touch

import com.brivaza.airpush.core.model.HandwritingDocument
import com.brivaza.airpush.core.model.TouchGesture

sealed interface TouchUiAction {
    data object Enter : TouchUiAction
    data object Exit : TouchUiAction
    data class SendGesture(val gesture: TouchGesture) : TouchUiAction
    data class SendHandwriting(val document: HandwritingDocument) : TouchUiAction
}
