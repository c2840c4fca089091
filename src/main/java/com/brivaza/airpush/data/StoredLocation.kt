/*
 * Bundles a location point with an optional address and the source that found it.
 */
package com.brivaza.airpush.data

import com.brivaza.airpush.core.model.FindLocationSource
import com.brivaza.airpush.core.model.LocationPoint

data class StoredLocation(
    val point: LocationPoint,
    val address: String?,
    val source: FindLocationSource
)
