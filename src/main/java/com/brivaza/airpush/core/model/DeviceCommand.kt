package com.brivaza.airpush.core.model

/**
 * Commands issued over the active transport lanes.
 */
sealed interface DeviceCommand {

    /**
     * Transmit plain text.
     */
    data class SendText(val text: String) : DeviceCommand

    /**
     * Transmit a serialized JSON payload.
     */
    data class SendJson(val payload: String) : DeviceCommand

    /**
     * Requests a device information refresh.
     */
    data object RequestDeviceInfo : DeviceCommand

    /**
     * Requests the current device location.
     */
    data object RequestLocation : DeviceCommand

    /**
     * Turns device ringing on or off.
     */
    data class SetRing(val isEnabled: Boolean) : DeviceCommand

    /**
     * Shares a web link.
     */
    data class ShareWebLink(
        val messageId: String,
        val url: String,
        val title: String?,
        val timestamp: Long
    ) : DeviceCommand

    /**
     * Requests device logs to be fetched.
     */
    data object FetchLog : DeviceCommand

    /**
     * Requests the application log file to be uploaded.
     */
    data object UploadLog : DeviceCommand
}
