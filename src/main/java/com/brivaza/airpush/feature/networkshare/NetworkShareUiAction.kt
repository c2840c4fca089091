/*
 * Intents sent to the view model's onAction: share a request, stop sharing, or open system
 * settings.
 */
package com.brivaza.airpush.feature.networkshare

import com.brivaza.airpush.core.model.NetworkShareRequest

sealed interface NetworkShareUiAction {
    data class Share(val request: NetworkShareRequest) : NetworkShareUiAction
    data object Stop : NetworkShareUiAction
    data object OpenSystemSettings : NetworkShareUiAction
}
