/*
 * One-shot events MineViewModel emits; Navigate names the destination to open.
 */
package com.brivaza.airpush.feature.mine

sealed interface MineUiEffect {
    data class Navigate(val destination: MineDestination) : MineUiEffect
}
