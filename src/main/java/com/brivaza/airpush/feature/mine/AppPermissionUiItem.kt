package com.brivaza.airpush.feature.mine

/**
 * Mine 权限设置页展示模型。
 */
data class AppPermissionUiItem(
    val setting: AppPermissionSetting?,
    val title: String,
    val description: String,
    val status: AppPermissionStatus,
)
