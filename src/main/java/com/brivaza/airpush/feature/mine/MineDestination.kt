/*
 * Targets carried by Open actions and Navigate effects in this feature.
 */
package com.brivaza.airpush.feature.mine

enum class MineDestination {
    LOGIN,
    PROFILE,
    DEVICE_SHARE,
    MY_SHARES,
    CLOUD,
    FLEET,
    PRIVACY,
    VERSION_UPDATE,
    FEEDBACK,
    MORE,
}
