package com.brivaza.airpush.feature.mine

/**
 * 检查更新结果。
 */
sealed interface AppUpdateCheckResult {
    /** 有可用更新。 */
    data class UpdateAvailable(val updateInfo: AppUpdateInfo) : AppUpdateCheckResult

    /** 当前已是最新版本。 */
    data object UpToDate : AppUpdateCheckResult

    /** 检查更新不可用。 */
    data object Unavailable : AppUpdateCheckResult

    /** 检查失败。 */
    data class Failed(val errorCode: String) : AppUpdateCheckResult
}
