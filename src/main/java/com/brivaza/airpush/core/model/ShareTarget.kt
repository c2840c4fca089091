/*
 * Holds a device target with a connection owner generation and checks whether a current device
 * still matches that target.
 */
package com.brivaza.airpush.core.model

data class ShareTarget(
    val target: DeviceTarget,
    val connectionOwnerGeneration: Long
) {
    fun matchesTarget(current: DeviceTarget): Boolean {
        val expectedId = target.deviceId?.takeIf { it.isNotBlank() && it != "car-unknown" }
        val currentId = current.deviceId?.takeIf { it.isNotBlank() && it != "car-unknown" }
        // Ids count only when non-blank and not "car-unknown"; if either side lacks one, all four
        // fields must match, with the address compared ignoring case.
        return if (expectedId != null && currentId != null) {
            expectedId == currentId
        } else {
            target.address.equals(current.address, ignoreCase = true) &&
                target.transport == current.transport &&
                target.deviceId == current.deviceId &&
                target.isLegacyIdentityAllowed == current.isLegacyIdentityAllowed
        }
    }
}
