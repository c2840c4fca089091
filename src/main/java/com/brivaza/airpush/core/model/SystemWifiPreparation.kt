/*
 * Says whether Wi-Fi is already ready or a system request is needed first.
 */
package com.brivaza.airpush.core.model

sealed interface SystemWifiPreparation {
    data object AlreadyReady : SystemWifiPreparation
    data class RequiresSystem(val request: SystemWifiRequest) : SystemWifiPreparation
}
