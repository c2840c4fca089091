/*
 * Maps each handwriting UI effect to a callback. A sent effect runs the function held in the
 * state, and a failure passes its error code to the failure callback.
 */
package com.brivaza.airpush.phone.ui

import androidx.compose.runtime.State

import com.brivaza.airpush.feature.transfer.HandwritingUiEffect

import kotlinx.coroutines.flow.FlowCollector

internal class HandwritingEffectCollector(
    private val onHomeFailure: (String) -> Unit,
    private val onHandwritingSent: State<() -> Unit>,
) : FlowCollector<HandwritingUiEffect> {
    override suspend fun emit(effect: HandwritingUiEffect) {
        when (effect) {
            // Reading the state at emit time calls the latest lambda, not the one held when the
            // collector was built.
            HandwritingUiEffect.Sent -> onHandwritingSent.value()
            is HandwritingUiEffect.ShowFailure -> onHomeFailure(effect.errorCode)
        }
    }
}
