/*
 * Builds DeviceViewModel instances for Android's ViewModelProvider, which calls create when its
 * store has no instance for the requested key. The factory holds the view model's use-case
 * dependencies and passes them through by name. Every view model it creates shares these same
 * use-case instances. It can build only DeviceViewModel, and any other requested class is
 * rejected.
 */
package com.brivaza.airpush.feature.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.brivaza.airpush.domain.CancelScanNearbyUseCase
import com.brivaza.airpush.domain.ClearDeviceHistoryUseCase
import com.brivaza.airpush.domain.ConnectDeviceUseCase
import com.brivaza.airpush.domain.DisconnectDeviceUseCase
import com.brivaza.airpush.domain.LoadAccountBoundDevicesUseCase
import com.brivaza.airpush.domain.LoadPairedClassicDevicesUseCase
import com.brivaza.airpush.domain.ObserveConnectionUseCase
import com.brivaza.airpush.domain.ObserveDeviceHistoryUseCase
import com.brivaza.airpush.domain.ObserveNearbyDevicesUseCase
import com.brivaza.airpush.domain.ObserveSelectedDeviceUseCase
import com.brivaza.airpush.domain.RefreshDeviceUseCase
import com.brivaza.airpush.domain.RemoveDeviceHistoryUseCase
import com.brivaza.airpush.domain.ScanNearbyDevicesUseCase
import com.brivaza.airpush.domain.UnbindAccountDeviceUseCase

/**
 * Holds fourteen use cases, matching one for one the DeviceViewModel constructor parameters passed
 * in create; a new dependency of the view model must be added both here and in that call.
 */
class DeviceViewModelFactory(
    private val observeConnectionUseCase: ObserveConnectionUseCase,
    private val observeSelectedDeviceUseCase: ObserveSelectedDeviceUseCase,
    private val observeNearbyDevicesUseCase: ObserveNearbyDevicesUseCase,
    private val observeDeviceHistoryUseCase: ObserveDeviceHistoryUseCase,
    private val connectDeviceUseCase: ConnectDeviceUseCase,
    private val refreshDeviceUseCase: RefreshDeviceUseCase,
    private val disconnectDeviceUseCase: DisconnectDeviceUseCase,
    private val scanNearbyDevicesUseCase: ScanNearbyDevicesUseCase,
    private val loadPairedClassicDevicesUseCase: LoadPairedClassicDevicesUseCase,
    private val cancelScanNearbyUseCase: CancelScanNearbyUseCase,
    private val removeDeviceHistoryUseCase: RemoveDeviceHistoryUseCase,
    private val clearDeviceHistoryUseCase: ClearDeviceHistoryUseCase,
    private val loadAccountBoundDevicesUseCase: LoadAccountBoundDevicesUseCase,
    private val unbindAccountDeviceUseCase: UnbindAccountDeviceUseCase
) : ViewModelProvider.Factory {

    /**
     * Each call builds a new DeviceViewModel; reuse across configuration changes comes from the
     * provider's store, not from this method.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // require throws IllegalArgumentException unless modelClass is DeviceViewModel or a
        // supertype of it. Asking for DeviceViewModel::class.java or ViewModel::class.java passes,
        // while asking for another ViewModel subclass throws.
        require(modelClass.isAssignableFrom(DeviceViewModel::class.java))
        // Type erasure means the cast to T is not checked at runtime, so the require above is the
        // only check that ties T to DeviceViewModel.
        @Suppress("UNCHECKED_CAST")
        return DeviceViewModel(
            observeConnectionUseCase = observeConnectionUseCase,
            observeSelectedDeviceUseCase = observeSelectedDeviceUseCase,
            observeNearbyDevicesUseCase = observeNearbyDevicesUseCase,
            observeDeviceHistoryUseCase = observeDeviceHistoryUseCase,
            connectDeviceUseCase = connectDeviceUseCase,
            refreshDeviceUseCase = refreshDeviceUseCase,
            disconnectDeviceUseCase = disconnectDeviceUseCase,
            scanNearbyDevicesUseCase = scanNearbyDevicesUseCase,
            loadPairedClassicDevicesUseCase = loadPairedClassicDevicesUseCase,
            cancelScanNearbyUseCase = cancelScanNearbyUseCase,
            removeDeviceHistoryUseCase = removeDeviceHistoryUseCase,
            clearDeviceHistoryUseCase = clearDeviceHistoryUseCase,
            loadAccountBoundDevicesUseCase = loadAccountBoundDevicesUseCase,
            unbindAccountDeviceUseCase = unbindAccountDeviceUseCase
        ) as T
    }
}
