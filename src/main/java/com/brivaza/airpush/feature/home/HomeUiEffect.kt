/*
 * Closed set of effects the home screen can receive; RequestGpsPermission and
 * OpenSystemWifiNetwork pair a requestId with their payload.
 */
package com.brivaza.airpush.feature.home

import com.brivaza.airpush.core.model.SystemWifiRequest

sealed interface HomeUiEffect {
    data class RequestGpsPermission(
        val requestId: Long,
        val isEnabled: Boolean
    ) : HomeUiEffect

    data object RequestStoragePermission : HomeUiEffect

    data object ShowEnableHotspotDialog : HomeUiEffect

    data class ShowStatus(val message: String) : HomeUiEffect

    data class ShowFailure(val errorCode: String) : HomeUiEffect

    data object OpenSystemWifiSettings : HomeUiEffect

    /**
     * Unlike its siblings this is a plain class, so two instances with equal fields still compare
     * unequal.
     */
    class OpenSystemWifiNetwork(
        val requestId: Long,
        val network: SystemWifiRequest
    ) : HomeUiEffect

    data object ShowFileTransferSheet : HomeUiEffect

    data object ShowPhoneCastSheet : HomeUiEffect

    data class Navigate(val destination: HomeDestination) : HomeUiEffect
}
