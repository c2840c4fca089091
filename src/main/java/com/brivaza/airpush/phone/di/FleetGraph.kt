/*
 * Wires the fleet use cases: one gateway, built from the context and a caller-supplied share
 * gateway, is wrapped in a single repository. Seven use cases are each constructed with that same
 * repository instance. Everything is created eagerly when the graph is constructed.
 */
package com.brivaza.airpush.phone.di

import android.content.Context

import com.brivaza.airpush.data.DefaultFleetRepository
import com.brivaza.airpush.domain.CreateFleetInvitationUseCase
import com.brivaza.airpush.domain.CreateFleetUseCase
import com.brivaza.airpush.domain.FleetRepository
import com.brivaza.airpush.domain.JoinFleetUseCase
import com.brivaza.airpush.domain.LeaveFleetUseCase
import com.brivaza.airpush.domain.LoadFleetMapUseCase
import com.brivaza.airpush.domain.ObserveFleetUseCase
import com.brivaza.airpush.domain.RefreshFleetUseCase
import com.brivaza.airpush.phone.fleet.AppFleetGateway
import com.brivaza.airpush.phone.share.AppShareGateway

import kotlinx.coroutines.Dispatchers

/**
 * The share gateway is supplied by the caller instead of being built here. ShareCloudGraph exposes
 * an AppShareGateway as shareGateway, and passing that instance requires ShareCloudGraph to be
 * built first.
 */
class FleetGraph(applicationContext: Context, shareGateway: AppShareGateway) {
    /**
     * The repository is typed as the FleetRepository interface, and its gateway can be reached
     * only through it, with Dispatchers.IO as the dispatcher argument.
     */
    val fleetRepository: FleetRepository = DefaultFleetRepository(
        AppFleetGateway(applicationContext, shareGateway),
        Dispatchers.IO,
    )

    val observeFleetUseCase = ObserveFleetUseCase(fleetRepository)
    val refreshFleetUseCase = RefreshFleetUseCase(fleetRepository)
    val createFleetUseCase = CreateFleetUseCase(fleetRepository)
    val joinFleetUseCase = JoinFleetUseCase(fleetRepository)
    val loadFleetMapUseCase = LoadFleetMapUseCase(fleetRepository)
    val createFleetInvitationUseCase = CreateFleetInvitationUseCase(fleetRepository)
    val leaveFleetUseCase = LeaveFleetUseCase(fleetRepository)
}
