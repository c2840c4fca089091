/*
 * Pairs an icon and a title resource with the destination it opens.
 */
package com.brivaza.airpush.feature.device

internal data class DeviceMenuItem(
    val iconRes: Int,
    val titleRes: Int,
    val destination: DeviceDestination,
)
