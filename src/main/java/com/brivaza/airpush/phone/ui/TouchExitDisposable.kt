/*
 * When the composition effect that returned this result is disposed, sends the exit action to the
 * touch view model, once per disposal.
 */
package com.brivaza.airpush.phone.ui

import androidx.compose.runtime.DisposableEffectResult

import com.brivaza.airpush.feature.touch.TouchUiAction
import com.brivaza.airpush.feature.touch.TouchViewModel

internal class TouchExitDisposable(
    private val touchViewModel: TouchViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        touchViewModel.onAction(TouchUiAction.Exit)
    }
}
