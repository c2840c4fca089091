/*
 * Pairs an icon and a title resource with the settings action it stands for.
 */
package com.brivaza.airpush.feature.device

internal data class DeviceSettingMenuItem(
    val iconRes: Int,
    val titleRes: Int,
    val action: DeviceSettingMenuAction,
)
