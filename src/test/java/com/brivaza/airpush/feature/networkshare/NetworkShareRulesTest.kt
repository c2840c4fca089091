/*
 * Unit-tests the state rules of NetworkShareViewModel with an in-memory NetworkShareRepository.
 * The fake's share suspends on the shareReply deferred, so a test can observe the submitting state
 * and then choose when and how the share ends. Its stop returns whatever stopResult holds at the
 * time of the call. With the unconfined main dispatcher, each action runs up to its first
 * suspension, so the state can be read right after each call.
 */
package com.brivaza.airpush.feature.networkshare

import com.brivaza.airpush.core.model.NetworkShareRequest
import com.brivaza.airpush.core.model.OperationFailure
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.domain.NetworkShareRepository
import com.brivaza.airpush.domain.ShareNetworkUseCase
import com.brivaza.airpush.domain.StopNetworkShareUseCase
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric keeps the Android main dispatcher that setMain wraps out of the plain JVM.
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class NetworkShareRulesTest {
    /**
     * Each test instance gets a new deferred, so a share stays pending until the test completes
     * it.
     */
    private var shareReply = CompletableDeferred<OperationResult<Unit>>()
    private var stopResult: OperationResult<Unit> = OperationResult.Success(Unit)
    private val repository = object : NetworkShareRepository {
        override suspend fun share(request: NetworkShareRequest, traceId: String) = shareReply.await()
        override suspend fun stop(traceId: String) = stopResult
        override suspend fun openSystemHotspotSettings() = OperationResult.Success(Unit)
    }
    /**
     * lazy builds the view model on first use inside a test, which is after setUp has installed
     * the test main dispatcher.
     */
    private val viewModel by lazy { NetworkShareViewModel(ShareNetworkUseCase(repository), StopNetworkShareUseCase(repository)) }
    private val request = NetworkShareRequest("PhoneAP", "secret123", "WPA2")

    @Before
    fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After
    fun tearDown() = Dispatchers.resetMain()

    @Test
    fun shareReportsSharingAndAFailedStopKeepsItsCode() {
        viewModel.onAction(NetworkShareUiAction.Share(request))
        // While the share is still pending, isSubmitting is true and statusCode stays idle.
        assertEquals(NetworkShareUiState(isSubmitting = true, isSharing = false, statusCode = "idle"), viewModel.uiState.value)
        shareReply.complete(OperationResult.Success(Unit))
        assertEquals(NetworkShareUiState(isSubmitting = false, isSharing = true, statusCode = "sharing"), viewModel.uiState.value)
        stopResult = OperationResult.Failure(OperationFailure("control_link_unavailable", true))
        viewModel.onAction(NetworkShareUiAction.Stop)
        // A failed stop leaves isSharing true and puts the failure's code into statusCode.
        assertEquals(NetworkShareUiState(isSubmitting = false, isSharing = true, statusCode = "control_link_unavailable"), viewModel.uiState.value)
    }

    @Test
    fun stopWinsOverAShareStillInFlight() {
        viewModel.onAction(NetworkShareUiAction.Share(request))
        // The stop runs while the share is still suspended on shareReply.
        viewModel.onAction(NetworkShareUiAction.Stop)
        shareReply.complete(OperationResult.Success(Unit))
        // The late success does not turn sharing on: the state ends stopped, with isSharing false.
        assertEquals(NetworkShareUiState(isSubmitting = false, isSharing = false, statusCode = "stopped"), viewModel.uiState.value)
    }
}
