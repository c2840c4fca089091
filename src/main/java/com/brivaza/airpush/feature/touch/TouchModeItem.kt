/*
 * Ties a pad mode to its label and its selected and unselected icon resources.
 */
package com.brivaza.airpush.feature.touch

internal data class TouchModeItem(
    val mode: TouchPadMode,
    val labelRes: Int,
    val selectedIconRes: Int,
    val unselectedIconRes: Int,
)
