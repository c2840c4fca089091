/*
 * Closed set of home-screen actions; a `when` over it must cover all six variants, and only
 * SetGpsEnabled and OpenFeature carry data.
 */
package com.brivaza.airpush.feature.home

sealed interface HomeUiAction {
    data class SetGpsEnabled(val isEnabled: Boolean) : HomeUiAction

    data object BluetoothPressed : HomeUiAction

    data object SystemWifiPressed : HomeUiAction

    data object WifiPressed : HomeUiAction

    data object DismissWifiRecovery : HomeUiAction

    data class OpenFeature(val destination: HomeDestination) : HomeUiAction
}
