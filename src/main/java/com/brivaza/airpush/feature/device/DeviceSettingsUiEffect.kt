/*
 * One-off outcomes of device settings actions that the screen reacts to once. RenderEvent wraps an
 * incoming DeviceSettingEvent, and ShowFailure carries a code string.
 */
package com.brivaza.airpush.feature.device

import com.brivaza.airpush.core.model.DeviceSettingEvent

sealed interface DeviceSettingsUiEffect {
    data class RenderEvent(val event: DeviceSettingEvent) : DeviceSettingsUiEffect

    data object WallpaperSubmitted : DeviceSettingsUiEffect

    data class LogDownloaded(val logText: String) : DeviceSettingsUiEffect

    data object FeedbackSubmitted : DeviceSettingsUiEffect

    data class ShowFailure(val code: String) : DeviceSettingsUiEffect
}
