package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.feature.cast.CastUiAction
import com.brivaza.airpush.feature.cast.CastViewModel

/**
 * Function object that forwards every cast UI action unchanged to onAction.
 */
private class CastActionHandler(
    private val viewModel: CastViewModel
) : (CastUiAction) -> Unit {
    override fun invoke(action: CastUiAction) {
        viewModel.onAction(action)
    }
}
