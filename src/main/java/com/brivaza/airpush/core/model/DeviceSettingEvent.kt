package com.brivaza.airpush.core.model

/** Device settings events. */
sealed interface DeviceSettingEvent {
    /** Reports a device name update result. */
    data class DeviceNameUpdated(
        val isSuccess: Boolean,
        val deviceName: String,
    ) : DeviceSettingEvent

    /** Reports a wallpaper update result. */
    data class WallpaperUpdated(
        val isSuccess: Boolean,
        val message: String,
    ) : DeviceSettingEvent

    /** Reports available Wi-Fi networks. */
    data class WifiNetworksLoaded(
        val isSuccess: Boolean,
        val failureCode: String,
        val networks: List<DeviceWifiNetwork>,
    ) : DeviceSettingEvent

    /** Reports a Wi-Fi connection update result. */
    data class WifiConnectionUpdated(
        val isSuccess: Boolean,
        val message: String,
    ) : DeviceSettingEvent

    /** Reports web cast state. */
    data class WebCastStateUpdated(
        val isSuccess: Boolean,
        val isInstalled: Boolean,
        val isEnabled: Boolean,
        val message: String,
    ) : DeviceSettingEvent

    /** Reports software update information. */
    data class SoftwareUpdateAvailable(
        val updateInfo: DeviceSoftwareUpdateInfo,
    ) : DeviceSettingEvent

    /** Reports locale/language update result. */
    data class LocaleUpdated(
        val isSuccess: Boolean,
        val message: String,
    ) : DeviceSettingEvent

    /** Reports whether the system update screen was opened. */
    data class SystemUpdateOpened(
        val isSuccess: Boolean,
    ) : DeviceSettingEvent

    /** Reports whether logs are available for download. */
    data class LogAvailable(
        val isSuccess: Boolean,
        val downloadUrl: String,
        val requestId: String,
        val failureCode: String,
    ) : DeviceSettingEvent

    /** Reports whether logs were uploaded. */
    data class LogUploaded(
        val isSuccess: Boolean,
    ) : DeviceSettingEvent
}
