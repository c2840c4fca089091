package com.brivaza.airpush.feature.mine

/**
 * 更新包下载事件。
 */
sealed interface AppUpdateDownloadEvent {
    /** 下载进度。 */
    data class Progress(val percent: Int) : AppUpdateDownloadEvent

    /** 下载完成。 */
    data class Completed(val apkPath: String) : AppUpdateDownloadEvent

    /** 下载失败。 */
    data class Failed(val errorCode: String) : AppUpdateDownloadEvent
}
