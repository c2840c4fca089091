/*
 * Function object that forwards every cast UI action unchanged to the view model's onAction.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.feature.cast.CastUiAction
import com.brivaza.airpush.feature.cast.CastViewModel

private class CastActionHandler(private val viewModel: CastViewModel) : (CastUiAction) -> Unit {
    override fun invoke(action: CastUiAction) {
        viewModel.onAction(action)
    }
}
