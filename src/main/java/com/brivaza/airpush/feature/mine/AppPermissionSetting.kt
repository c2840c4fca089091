/*
 * Lists three permission-related settings, whose ordinals follow their declaration order.
 */
package com.brivaza.airpush.feature.mine

enum class AppPermissionSetting {
    APP_PERMISSIONS,
    NOTIFICATIONS,
    LOCATION_SERVICES,
}
