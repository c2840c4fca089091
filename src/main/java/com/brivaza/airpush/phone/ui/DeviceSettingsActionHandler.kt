/*
 * Callable that hands each device settings action straight to the view model's onAction, so it can
 * stand in wherever a lambda is expected.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.feature.device.DeviceSettingsUiAction
import com.brivaza.airpush.feature.device.DeviceSettingsViewModel

private class DeviceSettingsActionHandler(
    private val viewModel: DeviceSettingsViewModel,
) : (DeviceSettingsUiAction) -> Unit {

    override fun invoke(action: DeviceSettingsUiAction) {
        viewModel.onAction(action)
    }
}
