/*
 * Closed set of device setting commands; objects carry no data, while data classes carry each
 * request's parameters.
 */
package com.brivaza.airpush.core.model

/**
 * Being sealed, a when over these commands can be exhaustive without an else branch.
 */
sealed interface DeviceSettingCommand {
    data object QueryWebCast : DeviceSettingCommand
    data object ScanWifi : DeviceSettingCommand

    data class SetDeviceName(val name: String) : DeviceSettingCommand

    /**
     * Generated equality compares both ssid and password.
     */
    data class ConnectWifi(
        val ssid: String,
        val password: String,
    ) : DeviceSettingCommand

    data class SetWallpaper(val downloadUrl: String) : DeviceSettingCommand

    data class SetWebCast(val isEnabled: Boolean) : DeviceSettingCommand

    data class SetLocale(val localeTag: String) : DeviceSettingCommand

    data class FetchLog(val maxBytes: Int) : DeviceSettingCommand

    data object UploadLog : DeviceSettingCommand

    data object CheckSoftwareUpdate : DeviceSettingCommand

    data object OpenSystemUpdate : DeviceSettingCommand
}
