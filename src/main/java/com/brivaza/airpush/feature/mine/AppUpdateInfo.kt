package com.brivaza.airpush.feature.mine

/**
 * 可用更新的版本信息。
 */
data class AppUpdateInfo(
    val versionName: String,
    val versionCode: Long,
    val releaseNotes: List<String>,
    val downloadUrl: String,
    val sha256: String,
)
