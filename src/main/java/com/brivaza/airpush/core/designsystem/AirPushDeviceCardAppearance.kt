/*
 * Names the two screens a device card can be styled for.
 */
package com.brivaza.airpush.core.designsystem

enum class AirPushDeviceCardAppearance {
    HOME,
    DEVICE,
}
