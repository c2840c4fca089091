/*
 * One label and value row of device information, with marquee off by default.
 */
package com.brivaza.airpush.feature.device

internal data class DeviceInformationRow(
    val label: String,
    val value: String,
    val marquee: Boolean = false,
)
