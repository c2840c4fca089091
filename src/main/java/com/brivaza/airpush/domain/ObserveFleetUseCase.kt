/*
 * Returns the fleet repository's currentFleet StateFlow, passing its nullable FleetDetails value
 * through.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.FleetDetails
import kotlinx.coroutines.flow.StateFlow

class ObserveFleetUseCase(private val fleetRepository: FleetRepository) {
    operator fun invoke(): StateFlow<FleetDetails?> = fleetRepository.currentFleet
}
