/*
 * Builds FindViewModel for a ViewModelProvider, passing in the four use cases, the phone location
 * source and the walking route planner given to this factory. A request for any class that
 * FindViewModel cannot be assigned to fails the require check with IllegalArgumentException before
 * anything is built.
 */
package com.brivaza.airpush.feature.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brivaza.airpush.domain.ObserveFindLocationUseCase
import com.brivaza.airpush.domain.QueryTrajectoryUseCase
import com.brivaza.airpush.domain.RequestDeviceLocationUseCase
import com.brivaza.airpush.domain.SetFindRingUseCase

class FindViewModelFactory(
    private val observeFindLocationUseCase: ObserveFindLocationUseCase,
    private val requestDeviceLocationUseCase: RequestDeviceLocationUseCase,
    private val queryTrajectoryUseCase: QueryTrajectoryUseCase,
    private val setFindRingUseCase: SetFindRingUseCase,
    private val navigationLocationSource: PhoneNavigationLocationSource,
    private val walkingRoutePlanner: WalkingRoutePlanner
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        require(modelClass.isAssignableFrom(FindViewModel::class.java))
        // The unchecked cast to T holds because the require above confirmed that T is
        // FindViewModel or one of its supertypes.
        return FindViewModel(
            observeFindLocationUseCase,
            requestDeviceLocationUseCase,
            queryTrajectoryUseCase,
            setFindRingUseCase,
            navigationLocationSource,
            walkingRoutePlanner
        ) as T
    }
}
