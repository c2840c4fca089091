/*
 * User intents passed to MineViewModel.onAction; Open asks to navigate somewhere.
 */
package com.brivaza.airpush.feature.mine

sealed interface MineUiAction {
    data class Open(val destination: MineDestination) : MineUiAction
}
