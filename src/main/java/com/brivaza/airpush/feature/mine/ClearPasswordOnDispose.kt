/*
 * Resets a password field and its visibility toggle to empty and hidden when a Compose disposable
 * effect ends.
 */
package com.brivaza.airpush.feature.mine

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class ClearPasswordOnDispose(
    private val passwordState: MutableState<String>,
    private val passwordVisibleState: MutableState<Boolean>,
) : DisposableEffectResult {
    /**
     * Clearing on dispose keeps the typed password from outliving the effect.
     */
    override fun dispose() {
        passwordState.value = ""
        passwordVisibleState.value = false
    }
}
