/*
 * Callable that passes each find UI action unchanged to FindViewModel.onAction, so it can be used
 * as a plain lambda.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.feature.device.FindUiAction
import com.brivaza.airpush.feature.device.FindViewModel

private class FindActionHandler(
    private val viewModel: FindViewModel,
) : (FindUiAction) -> Unit {

    override fun invoke(action: FindUiAction) {
        viewModel.onAction(action)
    }
}
