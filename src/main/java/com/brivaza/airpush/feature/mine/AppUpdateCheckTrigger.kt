/*
 * Enumerates the three sources that can start an update check.
 */
package com.brivaza.airpush.feature.mine

/**
 * 检查更新触发来源。
 */
enum class AppUpdateCheckTrigger {
    APP_START,
    PAGE_ENTER,
    MANUAL_RETRY,
}
