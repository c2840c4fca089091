/*
 * Lists the five actions that a device settings menu entry can carry.
 */
package com.brivaza.airpush.feature.device

internal enum class DeviceSettingMenuAction {
    NAME,
    WALLPAPER,
    WIFI,
    FEEDBACK_LOG,
    FIRMWARE,
}
