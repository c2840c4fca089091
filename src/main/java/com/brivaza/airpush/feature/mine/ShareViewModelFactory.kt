/*
 * Builds ShareViewModel for ViewModelProvider, passing on the nine use cases it receives at
 * construction in the same order. The factory holds no other state, so each create call yields a
 * new view model wired to the same use case instances.
 */
package com.brivaza.airpush.feature.mine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brivaza.airpush.domain.AcceptDeviceShareUseCase
import com.brivaza.airpush.domain.CreateDeviceShareUseCase
import com.brivaza.airpush.domain.ObserveCloudBindingUseCase
import com.brivaza.airpush.domain.ObserveDeviceSharesUseCase
import com.brivaza.airpush.domain.RefreshDeviceSharesUseCase
import com.brivaza.airpush.domain.RelayToDeviceUseCase
import com.brivaza.airpush.domain.RequestCloudBindingUseCase
import com.brivaza.airpush.domain.RevokeDeviceShareUseCase
import com.brivaza.airpush.domain.UpdateDeviceSharePermissionsUseCase

class ShareViewModelFactory(
    private val observeDeviceSharesUseCase: ObserveDeviceSharesUseCase,
    private val observeCloudBindingUseCase: ObserveCloudBindingUseCase,
    private val createDeviceShareUseCase: CreateDeviceShareUseCase,
    private val acceptDeviceShareUseCase: AcceptDeviceShareUseCase,
    private val refreshDeviceSharesUseCase: RefreshDeviceSharesUseCase,
    private val updateDeviceSharePermissionsUseCase: UpdateDeviceSharePermissionsUseCase,
    private val revokeDeviceShareUseCase: RevokeDeviceShareUseCase,
    private val requestCloudBindingUseCase: RequestCloudBindingUseCase,
    private val relayToDeviceUseCase: RelayToDeviceUseCase,
) : ViewModelProvider.Factory {
    /**
     * The cast to T cannot be checked at runtime because T is erased. The require guard below is
     * what makes it hold.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Throws IllegalArgumentException unless modelClass is ShareViewModel or one of its
        // supertypes, such as ViewModel.
        require(modelClass.isAssignableFrom(ShareViewModel::class.java))
        return ShareViewModel(
            observeDeviceSharesUseCase,
            observeCloudBindingUseCase,
            createDeviceShareUseCase,
            acceptDeviceShareUseCase,
            refreshDeviceSharesUseCase,
            updateDeviceSharePermissionsUseCase,
            revokeDeviceShareUseCase,
            requestCloudBindingUseCase,
            relayToDeviceUseCase,
        ) as T
    }
}
