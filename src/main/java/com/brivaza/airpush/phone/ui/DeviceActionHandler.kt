/*
 * Callable that passes each device UI action unchanged to the view model's onAction, so it can be
 * used as a plain lambda.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.feature.device.DeviceUiAction
import com.brivaza.airpush.feature.device.DeviceViewModel

private class DeviceActionHandler(
    private val viewModel: DeviceViewModel,
) : (DeviceUiAction) -> Unit {

    override fun invoke(action: DeviceUiAction) {
        viewModel.onAction(action)
    }
}
