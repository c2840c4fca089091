/*
 * Tests the touch-pad gesture rules. dispatcher builds a TouchGestureDispatcher whose send
 * callback records each gesture in sent and returns accept, and types lists the recorded types in
 * order. Three tests cover the TOUCH, MOUSE and KNOB modes. The fourth wires TouchViewModel to
 * reflection proxies of the connection and touch repositories, and checks that a gesture goes out
 * only with both a connection and an entered session, with the status following each enter result.
 */
package com.brivaza.airpush.feature.touch

import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.brivaza.airpush.core.model.ConnectionState
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.LinkTransport
import com.brivaza.airpush.core.model.OperationFailure
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.core.model.TouchGesture
import com.brivaza.airpush.core.model.TouchGestureType
import com.brivaza.airpush.domain.ConnectionRepository
import com.brivaza.airpush.domain.EnterTouchSessionUseCase
import com.brivaza.airpush.domain.ExitTouchSessionUseCase
import com.brivaza.airpush.domain.ObserveConnectionUseCase
import com.brivaza.airpush.domain.SendHandwritingUseCase
import com.brivaza.airpush.domain.SendTouchGestureUseCase
import com.brivaza.airpush.domain.TouchRepository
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class TouchRulesTest {
    /**
     * JUnit creates a new instance for each test, so this list starts empty every time.
     */
    private val sent = mutableListOf<TouchGesture>()

    /**
     * TouchHaptic is given a plain View on the application context and null as its second
     * argument.
     */
    private fun dispatcher(mode: TouchPadMode, accept: Boolean = true) =
        TouchGestureDispatcher(mode, TouchHaptic(View(ApplicationProvider.getApplicationContext()), null)) {
            sent += it
            accept
        }

    private fun types() = sent.map { it.type }

    /**
     * This undoes the setMain that only the view-model test installs.
     */
    @After
    fun tearDown() = Dispatchers.resetMain()

    @Test
    fun touchModeSendsDownMoveUpAndTap() {
        val touch = dispatcher(TouchPadMode.TOUCH)
        assertTrue(touch.down())
        touch.move(3f, 4f)
        // flushMove pushes the buffered travel out as a MOVE.
        touch.flushMove()
        touch.up()
        touch.tap()
        assertEquals(listOf(TouchGestureType.DOWN, TouchGestureType.MOVE, TouchGestureType.UP, TouchGestureType.TAP), types())
        // In touch mode the MOVE carries the raw deltas: 3 and 4 in, 3 and 4 out.
        assertEquals(3f to 4f, sent[1].deltaX to sent[1].deltaY)
        // A refused DOWN ends the gesture.
        assertFalse(dispatcher(TouchPadMode.TOUCH, accept = false).down())
    }

    @Test
    fun mouseModeScalesTravelAndSendsNoDown() {
        val mouse = dispatcher(TouchPadMode.MOUSE)
        // down still returns true in mouse mode, even though no DOWN is sent.
        assertTrue(mouse.down())
        mouse.move(10f, -5f)
        mouse.flushMove()
        mouse.up()
        mouse.tap()
        assertEquals(listOf(TouchGestureType.MOUSE_MOVE, TouchGestureType.MOUSE_TAP), types())
        // Mouse travel is scaled by 1.6: 10 becomes 16 and -5 becomes -8.
        assertEquals(16f to -8f, sent[0].deltaX to sent[0].deltaY)
    }

    @Test
    fun knobModeStepsEverySixtyPixelsAndPresses() {
        val knob = dispatcher(TouchPadMode.KNOB)
        knob.down()
        knob.move(10f, 0f)
        // Only the x travel counts and the 99 of y is ignored: 10 plus 140 makes 150, which is two
        // steps of 60 with 30 left over.
        knob.move(140f, 99f)
        // 30 px are left over, so 90 px back make exactly one step the other way.
        knob.move(-90f, 0f)
        knob.tap()
        assertEquals(listOf(TouchGestureType.KNOB, TouchGestureType.KNOB, TouchGestureType.KNOB, TouchGestureType.KNOB_PRESS), types())
        assertEquals(listOf(1f, 1f, -1f), sent.take(3).map { it.deltaX })
    }

    @Test
    fun gesturesNeedConnectionAndSessionWhileStatusFollowsResults() {
        // The main dispatcher is set here because only this test drives a view model.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        val connection = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
        // The proxy answers every method with the same flow, whichever method is called.
        val connections = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ConnectionRepository::class.java)) { _, _, _ ->
            connection
        } as ConnectionRepository
        var enterResult: OperationResult<Unit> = OperationResult.Success(Unit)
        val gestures = mutableListOf<String>()
        // The proxy dispatches on the method name. enterSession returns enterResult as it stands
        // at call time, sendGesture records its second argument, and any other call returns Unit.
        val touch = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TouchRepository::class.java)) { _, method, args ->
            when (method.name) {
                "enterSession" -> enterResult
                "sendGesture" -> OperationResult.Success(Unit).also { gestures += args[1] as String }
                else -> Unit
            }
        } as TouchRepository
        val viewModel = TouchViewModel(
            ObserveConnectionUseCase(connections),
            EnterTouchSessionUseCase(touch),
            SendTouchGestureUseCase(touch),
            SendHandwritingUseCase(touch),
            ExitTouchSessionUseCase(touch),
        )
        val tap = simpleGesture(TouchGestureType.TAP)
        // While disconnected, SendGesture returns false.
        assertFalse(viewModel.onAction(TouchUiAction.SendGesture(tap)))
        val car = DeviceTarget("AA:BB", "Car", LinkTransport.BLUETOOTH_LOW_ENERGY, null, null, false)
        connection.value = ConnectionState.Connected(setOf(LinkTransport.BLUETOOTH_LOW_ENERGY), car, false)
        // Connected but with no session entered, the gesture is still refused.
        assertFalse(viewModel.onAction(TouchUiAction.SendGesture(tap)))
        viewModel.onAction(TouchUiAction.Enter)
        // A successful Enter marks the session active with the status active.
        assertEquals(TouchUiState(isConnected = true, isSessionActive = true, statusCode = "active"), viewModel.uiState.value)
        assertTrue(viewModel.onAction(TouchUiAction.SendGesture(tap)))
        // Only one call reached the repository; the two refused gestures never did.
        assertEquals(1, gestures.size)
        viewModel.onAction(TouchUiAction.Exit)
        // Because enterResult is changed after Exit, the next Enter fails.
        enterResult = OperationResult.Failure(OperationFailure("control_link_unavailable", true))
        viewModel.onAction(TouchUiAction.Enter)
        // The failure's code becomes statusCode, and the session stays inactive while the
        // connection is kept.
        assertEquals(TouchUiState(isConnected = true, isSessionActive = false, statusCode = "control_link_unavailable"), viewModel.uiState.value)
    }
}
