/*
 * Holds the fleet screen's data: a nullable fleet and map snapshot, plus a loading flag.
 */
package com.brivaza.airpush.feature.mine

import com.brivaza.airpush.core.model.FleetDetails
import com.brivaza.airpush.core.model.FleetMapSnapshot

data class FleetUiState(
    val fleet: FleetDetails?,
    val mapSnapshot: FleetMapSnapshot?,
    val isLoading: Boolean,
)
