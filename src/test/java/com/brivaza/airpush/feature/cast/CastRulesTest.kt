/*
 * Drives CastViewModel through a proxy CastRepository to check when the playback sheet opens and
 * closes, and which controls reach the repository. The proxy returns castState for getCastState,
 * so a test changes the cast phase by writing to that flow. Every other call is logged as its name
 * plus its arguments, without the trailing continuation, and is answered with Success. The main
 * dispatcher is replaced by an unconfined test dispatcher before each test and restored after it,
 * so work the view model starts on main runs before onAction returns.
 */
package com.brivaza.airpush.feature.cast

import com.brivaza.airpush.core.model.CastPhase
import com.brivaza.airpush.core.model.CastRequest
import com.brivaza.airpush.core.model.CastSnapshot
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.domain.CastRepository
import com.brivaza.airpush.domain.ObserveCastUseCase
import com.brivaza.airpush.domain.SeekCastUseCase
import com.brivaza.airpush.domain.SetCastPlayingUseCase
import com.brivaza.airpush.domain.StartCastUseCase
import com.brivaza.airpush.domain.StopCastUseCase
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric keeps the Android main dispatcher that setMain wraps out of the plain JVM.
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class CastRulesTest {
    /**
     * The cast starts with no id in the IDLE phase, so no live cast exists until a test writes a
     * snapshot.
     */
    private val castState = MutableStateFlow(CastSnapshot(null, CastPhase.IDLE, null, 0L, 0L, null))
    /**
     * The list is synchronized because the replay's start call can be logged from another thread
     * while the test polls the list.
     */
    private val calls: MutableList<List<Any?>> = java.util.Collections.synchronizedList(mutableListOf())
    private val viewModel by lazy {
        // getCastState is answered before args is touched, so a getter that has no arguments never
        // reaches dropLast.
        val repository = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CastRepository::class.java)) { _, method, args ->
            if (method.name == "getCastState") castState
            else OperationResult.Success(Unit).also { calls += listOf(method.name) + args.dropLast(1) }
        } as CastRepository
        // All five use cases share the one proxy, so every call lands in the same calls list.
        // mediaAvailable always answers true, so the replay never finds the media missing.
        CastViewModel(
            ObserveCastUseCase(repository), StartCastUseCase(repository), SetCastPlayingUseCase(repository),
            SeekCastUseCase(repository), StopCastUseCase(repository), mediaAvailable = { true },
        )
    }

    /**
     * The unconfined dispatcher runs launched coroutines at once on the calling thread, so the
     * state can be asserted right after each action.
     */
    @Before
    fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After
    fun tearDown() = Dispatchers.resetMain()

    @Test
    fun playbackSheetOpensClosesAndStopCloses() {
        // Opening and closing are pure state changes and call no repository method.
        viewModel.onAction(CastUiAction.OpenPlaybackSheet)
        assertTrue(viewModel.uiState.value.isPlaybackSheetVisible)
        viewModel.onAction(CastUiAction.ClosePlaybackSheet)
        assertFalse(viewModel.uiState.value.isPlaybackSheetVisible)
        viewModel.onAction(CastUiAction.OpenPlaybackSheet)
        // Stop also closes the sheet, which the next line checks.
        viewModel.onAction(CastUiAction.Stop)
        assertFalse(viewModel.uiState.value.isPlaybackSheetVisible)
    }

    @Test
    fun controlsReachOnlyALiveCastAndAFinishedOneIsReplayed() {
        // A start is forwarded even with no live cast; it is the only call logged so far.
        viewModel.onAction(CastUiAction.Start(CastRequest("content://media/7", "video", "Trip", null)))
        assertEquals("start", calls.single()[0])
        calls.clear()
        // While the state is still IDLE with a null id, this seek is dropped: the assertion below
        // lists only the second seek.
        viewModel.onAction(CastUiAction.Seek(5_000L))
        castState.value = CastSnapshot("cast-1", CastPhase.PLAYING, "Trip", 1_000L, 9_000L, null)
        viewModel.onAction(CastUiAction.Seek(5_000L))
        // playAction derives the toggle action from the current UI state; for PLAYING it yields
        // the pause call, setPlaying false.
        viewModel.onAction(playAction(viewModel.uiState.value))
        // Each control call carries its own argument first and then the live cast id, "cast-1".
        assertEquals(listOf(listOf<Any?>("seek", 5_000L, "cast-1"), listOf<Any?>("setPlaying", false, "cast-1")), calls)
        calls.clear()
        // Once playback has COMPLETED, the same play control must start the cast again instead of
        // toggling playback.
        castState.value = castState.value.copy(phase = CastPhase.COMPLETED)
        viewModel.onAction(playAction(viewModel.uiState.value))
        // The replay first checks on the IO dispatcher that the media is still there.
        repeat(200) { if (calls.isEmpty()) Thread.sleep(10) }
        // The poll above waits at most 200 × 10 ms, about 2 s, for the start that comes from
        // another thread. It then requires exactly one start call.
        assertEquals("start", calls.single()[0])
    }
}
