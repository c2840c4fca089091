package com.brivaza.airpush.feature.mine

/**
 * 更新页展示状态。
 */
data class AppUpdateUiState(
    val currentVersionName: String,
    val phase: AppUpdatePhase,
    val updateInfo: AppUpdateInfo?,
    val downloadPercent: Int,
    val downloadedApkPath: String?,
    val errorCode: String?,
    val isStartupPromptVisible: Boolean,
)
