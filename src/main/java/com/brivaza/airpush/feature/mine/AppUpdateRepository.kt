/*
 * Declares the update contract: a suspending version check returning a sealed result, and a
 * non-suspending download call returning an event Flow.
 */
package com.brivaza.airpush.feature.mine

import kotlinx.coroutines.flow.Flow

/**
 * 应用更新仓库。
 * checkForUpdate 根据当前版本检查更新，downloadUpdate 以事件流返回更新包下载过程。
 */
interface AppUpdateRepository {
    suspend fun checkForUpdate(currentVersionName: String, currentVersionCode: Long): AppUpdateCheckResult

    fun downloadUpdate(updateInfo: AppUpdateInfo): Flow<AppUpdateDownloadEvent>
}
