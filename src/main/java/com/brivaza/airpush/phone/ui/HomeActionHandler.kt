/*
 * Function object that forwards every home UI action unchanged to the view model's onAction.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.feature.home.HomeUiAction
import com.brivaza.airpush.feature.home.HomeViewModel

private class HomeActionHandler(private val viewModel: HomeViewModel) : (HomeUiAction) -> Unit {
    override fun invoke(action: HomeUiAction) {
        viewModel.onAction(action)
    }
}
