/*
 * One-shot events: show a failure code or open hotspot settings.
 */
package com.brivaza.airpush.feature.networkshare

sealed interface NetworkShareUiEffect {
    data class ShowFailure(val errorCode: String) : NetworkShareUiEffect
    data object OpenSystemHotspotSettings : NetworkShareUiEffect
}
