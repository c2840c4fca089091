/*
 * Five source kinds, used as FindSyncState's nullable source field.
 */
package com.brivaza.airpush.core.model

enum class FindLocationSource {
    LOCAL_BLUETOOTH,
    CAR_GNSS,
    CAR_FUSED,
    CAR_NETWORK,
    PHONE_ASSISTED,
}
