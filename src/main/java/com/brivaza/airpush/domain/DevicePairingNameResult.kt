/*
 * Three outcomes of a paired-name lookup; a bonded device may still carry a null name.
 */
package com.brivaza.airpush.domain

sealed interface DevicePairingNameResult {
    data class Bonded(
        val name: String?,
    ) : DevicePairingNameResult

    data object Unpaired : DevicePairingNameResult

    data object Unavailable : DevicePairingNameResult
}
