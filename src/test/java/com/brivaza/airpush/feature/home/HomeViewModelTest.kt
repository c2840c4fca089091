/*
 * Tests HomeViewModel's throttling of Bluetooth presses and its GPS-sharing permission round trip
 * against a Proxy ConnectionRepository. The proxy matches members by the part of the JVM name
 * before '-', serves fixed connection flows plus a shared gpsState, and on setGpsSharingEnabled
 * both records the write and stores it back into gpsState so the view model observes its own
 * change. The view model reads time only through the injected clock, which the tests step by
 * assigning now.
 */
package com.brivaza.airpush.feature.home

import com.brivaza.airpush.core.model.ConnectionState
import com.brivaza.airpush.core.model.GpsShareState
import com.brivaza.airpush.core.model.HighSpeedConnectionState
import com.brivaza.airpush.domain.ConnectHighSpeedUseCase
import com.brivaza.airpush.domain.ConnectionRepository
import com.brivaza.airpush.domain.DisconnectDeviceUseCase
import com.brivaza.airpush.domain.ObserveConnectionUseCase
import com.brivaza.airpush.domain.ObserveGpsShareStateUseCase
import com.brivaza.airpush.domain.ObserveHighSpeedConnectionUseCase
import com.brivaza.airpush.domain.ObserveHighSpeedStatusUseCase
import com.brivaza.airpush.domain.SetConnectionForegroundUseCase
import com.brivaza.airpush.domain.SetGpsSharingEnabledUseCase
import java.lang.reflect.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Dispatchers.setMain looks up the Android main dispatcher, which needs the Android framework.
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {
    /**
     * Sharing starts off; only setGpsSharingEnabled changes isEnabled here.
     */
    private val gpsState = MutableStateFlow(GpsShareState(false, false, false, 0, "disabled"))
    private val gpsWrites = mutableListOf<Boolean>()
    /**
     * Fake monotonic clock in milliseconds that each test moves forward by hand.
     */
    private var now = 1_000L

    // Only the members HomeViewModel reaches are answered; suspend calls return their value at once.
    // Members returning Result carry a mangled JVM name, hence the prefix match.
    private val repository = Proxy.newProxyInstance(
        javaClass.classLoader,
        arrayOf(ConnectionRepository::class.java),
    ) { _, method, args ->
        when (method.name.substringBefore('-')) {
            "getConnectionState" -> MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
            "getHighSpeedConnectionState" -> MutableStateFlow(HighSpeedConnectionState.DISCONNECTED)
            "getHighSpeedStatusMessages" -> emptyFlow<String>()
            "getGpsShareState" -> gpsState
            "setGpsSharingEnabled" -> {
                // The write is recorded, then mirrored into the observed state, then acknowledged
                // with a successful Result, as a real repository would.
                val isEnabled = args[0] as Boolean
                gpsWrites += isEnabled
                gpsState.value = gpsState.value.copy(isEnabled = isEnabled)
                Result.success(Unit)
            }
            else -> throw UnsupportedOperationException(method.name)
        }
    } as ConnectionRepository

    private fun viewModel() = HomeViewModel(
        ObserveConnectionUseCase(repository),
        ObserveHighSpeedConnectionUseCase(repository),
        ObserveHighSpeedStatusUseCase(repository),
        DisconnectDeviceUseCase(repository),
        ConnectHighSpeedUseCase(repository),
        ObserveGpsShareStateUseCase(repository),
        SetGpsSharingEnabledUseCase(repository),
        SetConnectionForegroundUseCase(repository),
        monotonicTimeMillis = { now },
    )

    @Before
    fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After
    fun tearDown() = Dispatchers.resetMain()

    /**
     * Trace: the press at 1 000 ms is accepted and raises the picker request, which
     * acknowledgeBluetoothSelection then clears so later asserts see only new presses. At 1 400
     * ms, 400 ms after the accepted press, the press is dropped; at 1 500 ms, a full 500 ms after,
     * it is accepted again.
     */
    @Test
    fun bluetoothPressesWithinHalfASecondOfTheLastAcceptedOneAreDropped() {
        val home = viewModel()
        home.onAction(HomeUiAction.BluetoothPressed)
        assertTrue(home.uiState.value.isDevicePickerRequested)
        home.acknowledgeBluetoothSelection()
        now = 1_400L
        home.onAction(HomeUiAction.BluetoothPressed)
        assertFalse(home.uiState.value.isDevicePickerRequested)
        now = 1_500L
        home.onAction(HomeUiAction.BluetoothPressed)
        assertTrue(home.uiState.value.isDevicePickerRequested)
    }

    @Test
    fun gpsPermissionDenialWritesSharingOffAndStaleAnswersAreIgnored() = runTest {
        val home = viewModel()
        val effects = mutableListOf<HomeUiEffect>()
        // The collector runs on an unconfined dispatcher sharing the test scheduler, so each
        // effect lands in effects as soon as it is emitted, and backgroundScope cancels it when
        // runTest ends.
        backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) { home.uiEffect.toList(effects) }
        home.onAction(HomeUiAction.SetGpsEnabled(true))
        // Turning sharing on must emit exactly one effect, a permission request whose requestId
        // ties the answer to it.
        val request = effects.single() as HomeUiEffect.RequestGpsPermission
        assertTrue(home.uiState.value.isGpsChangePending)
        // An answer with another request's id is ignored: nothing is written and the change stays
        // pending.
        home.onGpsPermissionResult(request.requestId + 1, isGranted = true, isEnabled = true)
        assertEquals(emptyList<Boolean>(), gpsWrites)
        // The matching denial writes sharing off even though enabling was asked, and the pending
        // change ends.
        home.onGpsPermissionResult(request.requestId, isGranted = false, isEnabled = true)
        assertEquals(listOf(false), gpsWrites)
        assertFalse(home.uiState.value.isGpsChangePending)
    }
}
