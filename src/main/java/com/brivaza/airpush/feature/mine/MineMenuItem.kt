/*
 * One menu row: icon and title resources, optional subtitle, target destination.
 */
package com.brivaza.airpush.feature.mine

internal data class MineMenuItem(
    val iconRes: Int,
    val titleRes: Int,
    val subtitleRes: Int?,
    val destination: MineDestination,
)
