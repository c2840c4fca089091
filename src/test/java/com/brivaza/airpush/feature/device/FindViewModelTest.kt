/*
 * Tests FindViewModel against a Proxy FindRepository that serves one shared snapshot flow, records
 * each ring write, and answers trajectory and location requests with immediate success. The
 * location source and route planner are the real classes, built from the Robolectric application's
 * LocationManager and cache directory. Tests change snapshot.value to play the car reporting new
 * state, then send FindUiAction values and check the writes or uiState.
 */
package com.brivaza.airpush.feature.device

import android.location.LocationManager
import com.brivaza.airpush.core.model.FindSyncState
import com.brivaza.airpush.core.model.LocationSnapshot
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.domain.FindRepository
import com.brivaza.airpush.domain.ObserveFindLocationUseCase
import com.brivaza.airpush.domain.QueryTrajectoryUseCase
import com.brivaza.airpush.domain.RequestDeviceLocationUseCase
import com.brivaza.airpush.domain.SetFindRingUseCase
import java.io.File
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
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class FindViewModelTest {
    /**
     * Starts with ring off; the ring test sets it on after the view model exists, as a car report
     * would.
     */
    private val snapshot = MutableStateFlow(
        LocationSnapshot("car-1", null, isRingEnabled = false, address = null, sync = FindSyncState(null, null, 1L, 1L)),
    )
    private val ringWrites = mutableListOf<Boolean>()

    /**
     * getLocationState hands out the same flow on every call, so assignments to snapshot.value
     * reach the view model; requestLocation answers with whatever snapshot holds at that moment.
     */
    private val repository = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FindRepository::class.java)) { _, method, args ->
        when (method.name) {
            "getLocationState" -> snapshot
            "setRing" -> OperationResult.Success(Unit).also { ringWrites += args[0] as Boolean }
            "trajectory" -> OperationResult.Success(emptyList<Any>())
            "requestLocation" -> OperationResult.Success(snapshot.value)
            else -> throw UnsupportedOperationException(method.name)
        }
    } as FindRepository

    private fun viewModel(): FindViewModel {
        val context = RuntimeEnvironment.getApplication()
        return FindViewModel(
            ObserveFindLocationUseCase(repository),
            RequestDeviceLocationUseCase(repository),
            QueryTrajectoryUseCase(repository),
            SetFindRingUseCase(repository),
            PhoneNavigationLocationSource(context.getSystemService(LocationManager::class.java)!!) { -1 },
            WalkingRoutePlanner(File(context.cacheDir, "walking")),
        )
    }

    @Before
    fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After
    fun tearDown() = Dispatchers.resetMain()

    /**
     * The initial snapshot has ring off; only the later report turns it on, so a write of false
     * proves the toggle negated the reported state.
     */
    @Test
    fun ringToggleStartsFromTheRingStateTheCarReported() {
        val find = viewModel()
        snapshot.value = snapshot.value.copy(isRingEnabled = true)
        find.onAction(FindUiAction.ToggleRing)
        assertEquals(listOf(false), ringWrites)
    }

    @Test
    fun navigationNeedsADeviceLocation() {
        val find = viewModel()
        // Navigation is toggled after entering the page with the fake's snapshot; the expected
        // result is that it stays inactive with failure code navigation_target_missing.
        find.onAction(FindUiAction.Enter(3))
        find.onAction(FindUiAction.ToggleNavigation)
        assertFalse(find.uiState.value.navigation.isActive)
        assertEquals("navigation_target_missing", find.uiState.value.navigation.failureCode)
        find.onAction(FindUiAction.Exit)
    }
}
