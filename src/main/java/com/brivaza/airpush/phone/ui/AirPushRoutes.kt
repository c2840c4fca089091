/*
 * Holds the route strings for the app's navigation destinations. Each one is a fixed path except
 * the privacy document route, which carries one argument.
 */
package com.brivaza.airpush.phone.ui

object AirPushRoutes {
    const val LOGIN = "login"
    const val REGISTER = "register"
    const val FORGOT_PASSWORD = "forgot_password"
    const val CHANGE_PASSWORD = "change_password"
    const val HOME = "home"
    const val FILE_TRANSFER = "file_transfer"
    const val HANDWRITING = "handwriting"
    const val TOUCH_PAD = "touch_pad"
    const val CLOUD = "cloud"
    const val FLEET = "fleet"
    const val MINE = "mine"
    const val DEVICE = "device"
    const val DEVICE_DETAIL = "device_detail"
    const val FIND_DEVICE = "find_device"
    const val MORE = "more"
    const val FEEDBACK = "feedback"
    const val PROFILE = "profile"
    const val PRIVACY = "privacy"
    const val DISCONNECT = "disconnect"
    const val PRIVACY_APP_PERMISSIONS = "privacy_app_permissions"
    /**
     * The {type} segment is a navigation argument placeholder, so this string is the route pattern
     * for the destination. Navigating to it needs a concrete value in place of {type}, not this
     * constant as written.
     */
    const val PRIVACY_DOCUMENT = "privacy_document/{type}"
    const val SOFTWARE_UPDATE = "software_update"
    const val APP_UPDATE = "app_update"
    const val CONNECTION_METHOD = "connection_method"
    const val DEVICE_SETTINGS = "device_settings"
    const val DEVICE_FIRMWARE_UPDATE = "device_firmware_update"
    const val DEVICE_FEEDBACK_LOG = "device_feedback_log"
    const val DEVICE_SHARE = "device_share"
    const val MY_SHARES = "my_shares"
    const val RECEIVE_RECORDS = "receive_records"
    const val NETWORK_SHARE = "network_share"
    const val PHONE_CAST = "phone_cast"
    const val UNBIND_DEVICE = "unbind_device"
}
