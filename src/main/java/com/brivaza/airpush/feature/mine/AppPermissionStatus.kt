package com.brivaza.airpush.feature.mine

/** Status of an app permission. */
enum class AppPermissionStatus {
    ALLOWED,
    DENIED,
    PARTIAL,
    PRECISE,
    APPROXIMATE,
    PER_USE,
    ENABLED,
    DISABLED,
    /**
     * UNAVAILABLE differs from DENIED and DISABLED, so consumers must handle it separately.
     */
    UNAVAILABLE,
}
