/*
 * Names the seven stages of the update flow, from checking to failure.
 */
package com.brivaza.airpush.feature.mine

/**
 * Mine 更新流程阶段。
 */
enum class AppUpdatePhase {
    CHECKING,
    UPDATE_AVAILABLE,
    DOWNLOADING,
    DOWNLOADED,
    UP_TO_DATE,
    UNAVAILABLE,
    FAILED,
}
