/*
 * Defines the actions a device settings screen can send as a sealed set, so a `when` over them can
 * cover every case without an else branch.
 */
package com.brivaza.airpush.feature.device

import com.brivaza.airpush.core.model.DeviceSettingCommand

sealed interface DeviceSettingsUiAction {
    data class Execute(val command: DeviceSettingCommand) : DeviceSettingsUiAction

    data class SetWallpaper(val contentUri: String) : DeviceSettingsUiAction

    data class SubmitFeedback(
        val feedbackText: String,
        val contact: String,
    ) : DeviceSettingsUiAction

    data class DownloadLog(val downloadUrl: String) : DeviceSettingsUiAction

    /**
     * Holds no data, so one shared instance serves every cancel request.
     */
    data object CancelLogFetch : DeviceSettingsUiAction

    /**
     * Reports an owner id together with whether its log page is active.
     */
    data class SetLogPageActive(
        val ownerId: String,
        val isActive: Boolean,
    ) : DeviceSettingsUiAction
}
