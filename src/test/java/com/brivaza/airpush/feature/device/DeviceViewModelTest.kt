/*
 * Tests DeviceViewModel's handling of scan permission requests and of stopping discovery, using
 * repositories built from java.lang.reflect.Proxy fakes that throw for any member they do not
 * answer. Each test builds a fresh view model, drives it only through onAction and
 * onSceneActiveChanged, and checks uiState together with the calls list, where the fakes log every
 * scan and cancel in call order. setUp must install the unconfined Main dispatcher before
 * viewModel() runs, so that work the view model starts on Main finishes inside each onAction and
 * the assertion that follows sees its result.
 */
package com.brivaza.airpush.feature.device

import com.brivaza.airpush.core.model.ConnectionState
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.domain.AccountDeviceRepository
import com.brivaza.airpush.domain.CancelScanNearbyUseCase
import com.brivaza.airpush.domain.ClearDeviceHistoryUseCase
import com.brivaza.airpush.domain.ConnectDeviceUseCase
import com.brivaza.airpush.domain.ConnectionRepository
import com.brivaza.airpush.domain.DeviceRepository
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
import java.lang.reflect.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Dispatchers.setMain looks up the Android main dispatcher, which needs the Android framework.
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class DeviceViewModelTest {
    /**
     * Shared log for all three fakes of one test, so its order is the order in which scans and
     * cancels reached any repository; JUnit makes a new test instance per method, so it starts
     * empty in each test.
     */
    private val calls = mutableListOf<String>()

    // Flows answer their starting value; scans record the target asked for and succeed at once.
    private inline fun <reified T> fake(): T = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, method, args ->
        when (method.name) {
            "getConnectionState" -> MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
            "getSelectedDevice" -> MutableStateFlow(null)
            "getNearbyDevices", "getDeviceHistory" -> MutableStateFlow(emptyList<Any>())
            "scanNearby" -> OperationResult.Success(emptyList<Any>()).also { calls += "scan:${args[2]}" }
            "cancelScanNearby" -> calls.add("cancel").let { Unit }
            else -> throw UnsupportedOperationException(method.name)
        }
    } as T

    /**
     * Several use cases wrap the same fake, so whichever of them the view model calls, the scan or
     * cancel is recorded in the one calls list.
     */
    private fun viewModel(): DeviceViewModel {
        val devices = fake<DeviceRepository>()
        val connection = fake<ConnectionRepository>()
        val accounts = fake<AccountDeviceRepository>()
        return DeviceViewModel(
            ObserveConnectionUseCase(connection),
            ObserveSelectedDeviceUseCase(devices),
            ObserveNearbyDevicesUseCase(devices),
            ObserveDeviceHistoryUseCase(devices),
            ConnectDeviceUseCase(connection),
            RefreshDeviceUseCase(devices),
            DisconnectDeviceUseCase(connection),
            ScanNearbyDevicesUseCase(devices),
            LoadPairedClassicDevicesUseCase(devices),
            CancelScanNearbyUseCase(devices),
            RemoveDeviceHistoryUseCase(devices),
            ClearDeviceHistoryUseCase(devices),
            LoadAccountBoundDevicesUseCase(accounts),
            UnbindAccountDeviceUseCase(accounts),
        )
    }

    @Before
    fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    /**
     * Restores the real Main dispatcher so the unconfined one set in setUp does not leak into
     * other test classes.
     */
    @After
    fun tearDown() = Dispatchers.resetMain()

    @Test
    fun onlyTheAnswerToTheCurrentScanPermissionRequestStartsAScan() {
        val device = viewModel()
        // The filtered request (target "AA:BB") asks for permission first; its generation is kept
        // to answer it late.
        device.onAction(DeviceUiAction.ScanNearby(10_000L, "AA:BB"))
        val first = device.uiState.value.scanPermissionRequest!!.requestGeneration
        // A second request replaces the first; the expected list below shows each ScanNearby
        // logging one cancel.
        device.onAction(DeviceUiAction.ScanNearby(10_000L, null))
        val second = device.uiState.value.scanPermissionRequest!!.requestGeneration
        // An answer carrying the first, superseded generation is ignored: no scan is logged, only
        // the two cancels from the requests.
        device.onAction(DeviceUiAction.ScanPermissionResult(true, 10_000L, first))
        assertEquals(listOf("cancel", "cancel"), calls)
        // Answering with the current generation starts the scan; the log gets "scan:null" from the
        // stored second request, not "AA:BB" from the first, and the pending request is cleared.
        device.onAction(DeviceUiAction.ScanPermissionResult(true, 10_000L, second))
        // The target comes from the stored request, here the unfiltered one.
        assertEquals(listOf("cancel", "cancel", "scan:null"), calls)
        assertNull(device.uiState.value.scanPermissionRequest)
    }

    @Test
    fun closingThePickerOrLeavingTheSceneStopsDiscovery() {
        val device = viewModel()
        device.onAction(DeviceUiAction.ScanNearby(10_000L, null))
        // Closing the picker while permission is still pending leaves no scan running and drops
        // the pending request.
        device.onAction(DeviceUiAction.SwitchDiscoveryClosed(shareRequestId = 4L, wifiSelectionRequestId = null))
        assertFalse(device.uiState.value.isScanning)
        assertNull(device.uiState.value.scanPermissionRequest)
        device.onAction(DeviceUiAction.LoadPairedClassicDevices)
        // Leaving the scene ends the paired-classic load, so its loading flag drops.
        device.onSceneActiveChanged(isActive = false)
        assertFalse(device.uiState.value.isLoadingPairedClassicDevices)
        // Three cancels are expected here: one from ScanNearby, as the first test shows, one from
        // closing the picker and one from leaving the scene.
        assertEquals(listOf("cancel", "cancel", "cancel"), calls)
    }
}
