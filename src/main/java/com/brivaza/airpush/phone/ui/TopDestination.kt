/*
 * One top-level navigation entry: its route, a label string resource, and icons for the selected
 * and unselected states.
 */
package com.brivaza.airpush.phone.ui

import androidx.annotation.StringRes

internal data class TopDestination(
    val route: String,
    @param:StringRes val labelRes: Int,
    val selectedIconRes: Int,
    val unselectedIconRes: Int,
)
