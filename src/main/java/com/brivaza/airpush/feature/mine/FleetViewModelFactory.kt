/*
 * Builds the fleet screen's view model from the seven use cases passed to its constructor. The
 * framework calls create with the class it wants. The factory serves only FleetViewModel or a
 * supertype of it.
 */
package com.brivaza.airpush.feature.mine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brivaza.airpush.domain.CreateFleetInvitationUseCase
import com.brivaza.airpush.domain.CreateFleetUseCase
import com.brivaza.airpush.domain.JoinFleetUseCase
import com.brivaza.airpush.domain.LeaveFleetUseCase
import com.brivaza.airpush.domain.LoadFleetMapUseCase
import com.brivaza.airpush.domain.ObserveFleetUseCase
import com.brivaza.airpush.domain.RefreshFleetUseCase

class FleetViewModelFactory(
    private val observeFleetUseCase: ObserveFleetUseCase,
    private val refreshFleetUseCase: RefreshFleetUseCase,
    private val createFleetUseCase: CreateFleetUseCase,
    private val joinFleetUseCase: JoinFleetUseCase,
    private val loadFleetMapUseCase: LoadFleetMapUseCase,
    private val createFleetInvitationUseCase: CreateFleetInvitationUseCase,
    private val leaveFleetUseCase: LeaveFleetUseCase,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Throws IllegalArgumentException for any class that FleetViewModel cannot be assigned to,
        // so the unchecked cast below always yields a matching type.
        require(modelClass.isAssignableFrom(FleetViewModel::class.java))
        // Each call makes a new instance, and every instance shares the same use case objects.
        return FleetViewModel(
            observeFleetUseCase = observeFleetUseCase,
            refreshFleetUseCase = refreshFleetUseCase,
            createFleetUseCase = createFleetUseCase,
            joinFleetUseCase = joinFleetUseCase,
            loadFleetMapUseCase = loadFleetMapUseCase,
            createFleetInvitationUseCase = createFleetInvitationUseCase,
            leaveFleetUseCase = leaveFleetUseCase,
        ) as T
    }
}
