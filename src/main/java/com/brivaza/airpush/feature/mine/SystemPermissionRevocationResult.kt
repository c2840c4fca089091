/*
 * Outcome of a system permission revocation request, one of three fixed cases.
 */
package com.brivaza.airpush.feature.mine

enum class SystemPermissionRevocationResult {
    NONE_GRANTED,
    SCHEDULED,
    SETTINGS_REQUIRED,
}
