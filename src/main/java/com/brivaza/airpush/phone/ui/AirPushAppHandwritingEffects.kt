/*
 * Collects the handwriting view model's uiEffect flow, handing each effect to a
 * HandwritingEffectCollector built from the failure callback and the sent-callback state.
 */
package com.brivaza.airpush.phone.ui

import androidx.compose.runtime.State

import com.brivaza.airpush.feature.transfer.HandwritingViewModel

internal suspend fun collectHandwritingUiEffects(
    handwritingViewModel: HandwritingViewModel,
    onHomeFailure: (String) -> Unit,
    onHandwritingSent: State<() -> Unit>,
) {
    handwritingViewModel.uiEffect.collect(
        HandwritingEffectCollector(
            onHomeFailure = onHomeFailure,
            onHandwritingSent = onHandwritingSent,
        ),
    )
}
