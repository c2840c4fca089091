/*
 * Builds HomeViewModel instances for the lifecycle library by passing the eight injected use cases
 * through unchanged and adding the elapsed-realtime clock as the view model's monotonic time
 * source. The factory keeps no state beyond those references, so every create call returns a new
 * view model that shares the same use case instances.
 */
package com.brivaza.airpush.feature.home

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brivaza.airpush.domain.ConnectHighSpeedUseCase
import com.brivaza.airpush.domain.DisconnectDeviceUseCase
import com.brivaza.airpush.domain.ObserveConnectionUseCase
import com.brivaza.airpush.domain.ObserveGpsShareStateUseCase
import com.brivaza.airpush.domain.ObserveHighSpeedConnectionUseCase
import com.brivaza.airpush.domain.ObserveHighSpeedStatusUseCase
import com.brivaza.airpush.domain.SetConnectionForegroundUseCase
import com.brivaza.airpush.domain.SetGpsSharingEnabledUseCase

class HomeViewModelFactory(
    private val observeConnectionUseCase: ObserveConnectionUseCase,
    private val observeHighSpeedConnectionUseCase: ObserveHighSpeedConnectionUseCase,
    private val observeHighSpeedStatusUseCase: ObserveHighSpeedStatusUseCase,
    private val disconnectDeviceUseCase: DisconnectDeviceUseCase,
    private val connectHighSpeedUseCase: ConnectHighSpeedUseCase,
    private val observeGpsShareStateUseCase: ObserveGpsShareStateUseCase,
    private val setGpsSharingEnabledUseCase: SetGpsSharingEnabledUseCase,
    private val setConnectionForegroundUseCase: SetConnectionForegroundUseCase,
) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked because the value built is a HomeViewModel while the caller asks for
     * T; the require below ensures T is HomeViewModel or one of its supertypes.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any class that is not HomeViewModel or one of its supertypes fails here with
        // IllegalArgumentException instead of a later cast error; for example, asking for
        // ViewModel itself passes.
        require(modelClass.isAssignableFrom(HomeViewModel::class.java))
        // elapsedRealtime counts from boot, including deep sleep, and does not jump when the wall
        // clock is changed, so differences between two readings stay valid as durations.
        return HomeViewModel(
            observeConnectionUseCase = observeConnectionUseCase,
            observeHighSpeedConnectionUseCase = observeHighSpeedConnectionUseCase,
            observeHighSpeedStatusUseCase = observeHighSpeedStatusUseCase,
            disconnectDeviceUseCase = disconnectDeviceUseCase,
            connectHighSpeedUseCase = connectHighSpeedUseCase,
            observeGpsShareStateUseCase = observeGpsShareStateUseCase,
            setGpsSharingEnabledUseCase = setGpsSharingEnabledUseCase,
            setConnectionForegroundUseCase = setConnectionForegroundUseCase,
            monotonicTimeMillis = SystemClock::elapsedRealtime
        ) as T
    }
}
