/*
 * Resets the registration form's password, confirmation, code and both visibility flags when a
 * Compose disposable effect ends, so these states hold no entered text afterwards.
 */
package com.brivaza.airpush.feature.mine

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class RegisterScreenOnDispose(
    private val passwordDelegate: MutableState<String>,
    private val confirmPasswordDelegate: MutableState<String>,
    private val codeDelegate: MutableState<String>,
    private val passwordVisibleDelegate: MutableState<Boolean>,
    private val confirmVisibleDelegate: MutableState<Boolean>,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change; text fields become empty and
     * both visibility flags become false.
     */
    override fun dispose() {
        passwordDelegate.value = ""
        confirmPasswordDelegate.value = ""
        codeDelegate.value = ""
        passwordVisibleDelegate.value = false
        confirmVisibleDelegate.value = false
    }
}
