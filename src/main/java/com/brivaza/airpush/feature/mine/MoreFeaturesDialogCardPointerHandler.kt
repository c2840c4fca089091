/*
 * Loops forever awaiting each pointer event in turn, without reading or consuming any of them.
 */
package com.brivaza.airpush.feature.mine

import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal val moreFeaturesDialogCardPointerHandler: PointerInputEventHandler = {
    awaitPointerEventScope {
        while (true) {
            awaitPointerEvent()
        }
    }
}
