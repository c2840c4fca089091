/*
 * Each test drives the repository through small fakes. Link records every command it sends and
 * exposes a connection state the test can set. devices() answers only the selected-device and
 * history lookups through a dynamic proxy, and the shared messages flow carries the car's verified
 * replies. connectedRepository builds the repository on a StandardTestDispatcher tied to the test
 * scheduler, so queued work runs only when runCurrent or advanceUntilIdle is called. The history
 * test uses FindLocationHistoryStore alone, without the repository.
 */
package com.brivaza.airpush.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.brivaza.airpush.core.model.ConnectionState
import com.brivaza.airpush.core.model.DeviceCommand
import com.brivaza.airpush.core.model.DeviceSummary
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.FindLocationSource
import com.brivaza.airpush.core.model.GpsShareState
import com.brivaza.airpush.core.model.HighSpeedConnectionState
import com.brivaza.airpush.core.model.LinkTransport
import com.brivaza.airpush.core.model.LocationPoint
import com.brivaza.airpush.core.model.OperationFailure
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.core.model.VerifiedDeviceMessage
import com.brivaza.airpush.domain.ConnectionRepository
import com.brivaza.airpush.domain.DeviceRepository
import java.lang.reflect.Proxy
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Find my car: the history window and sampling of FindLocationHistoryStore, and how
 * DefaultFindRepository asks the car for its location and takes or refuses the reply.
 */
@RunWith(RobolectricTestRunner::class)
class DefaultFindRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Captured once, so every point in a test is measured from the same instant; for example, now
     * - 5_000 is a fix 5 s old.
     */
    private val now = System.currentTimeMillis()
    /**
     * Eight slots of buffer let a test emit several replies in a row before runCurrent lets the
     * collector run; with no buffer, each emit would suspend while a subscriber is still waiting
     * to take it.
     */
    private val messages = MutableSharedFlow<VerifiedDeviceMessage>(extraBufferCapacity = 8)

    private class Link : ConnectionRepository {
        // Each (command, expected device id) pair, in the order it was sent.
        val sent = mutableListOf<Pair<DeviceCommand, String>>()
        override val connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
        // Always succeeds and records the pair, so tests can check what was requested and for
        // which car.
        override suspend fun sendCommandToDevice(command: DeviceCommand, expectedDeviceId: String) =
            Result.success(Unit).also { sent += command to expectedDeviceId }
        override val highSpeedConnectionState: StateFlow<HighSpeedConnectionState> get() = TODO()
        override val highSpeedStatusMessages get() = TODO()
        override val gpsShareState: StateFlow<GpsShareState> get() = TODO()
        override suspend fun connectBluetooth(target: DeviceTarget) = TODO()
        override suspend fun disconnect(reason: com.brivaza.airpush.core.model.DisconnectReason, traceId: String) = TODO()
        override suspend fun connectWifi() = TODO()
        override suspend fun disconnectWifi() = TODO()
        override suspend fun prepareSystemWifiConnection() = TODO()
        override suspend fun resumeSystemWifiConnection(requestId: Long) = TODO()
        override fun cancelSystemWifiConnection(requestId: Long, hasFailed: Boolean) = TODO()
        override suspend fun setForeground(isForeground: Boolean) = TODO()
        override suspend fun sendCommand(command: DeviceCommand) = TODO()
        override suspend fun setGpsSharingEnabled(isEnabled: Boolean) = TODO()
    }

    /**
     * The proxy dispatches on the JVM getter name, so selectedDevice and deviceHistory work and
     * any other call throws UnsupportedOperationException carrying the method name.
     */
    private fun devices(selectedId: String): DeviceRepository {
        val selected = MutableStateFlow(DeviceSummary(null, selectedId, "Car", false, null, null, null, null))
        val history = MutableStateFlow(emptyList<Any>())
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DeviceRepository::class.java)) { _, method, _ ->
            when (method.name) {
                "getSelectedDevice" -> selected
                "getDeviceHistory" -> history
                else -> throw UnsupportedOperationException(method.name)
            }
        } as DeviceRepository
    }

    /**
     * A Connected state over BLE only, whose target carries the given device id.
     */
    private fun connected(deviceId: String) = ConnectionState.Connected(
        setOf(LinkTransport.BLUETOOTH_LOW_ENERGY),
        DeviceTarget("AA:BB", "Car", LinkTransport.BLUETOOTH_LOW_ENERGY, deviceId, null, false),
        false,
    )

    /**
     * Coordinates and speed are fixed and only the timestamp varies, so the history test's
     * outcomes turn on time and source alone.
     */
    private fun point(timestampMillis: Long) = LocationPoint(timestampMillis, 31.2, 121.5, 12.5, null)

    /**
     * Serialises the point into a loc_info JSON body with address "Main St", so the parsed point
     * can be compared with the original; source defaults to CAR_GNSS.
     */
    private fun reply(deviceId: String, point: LocationPoint, source: String = "CAR_GNSS") = VerifiedDeviceMessage(
        deviceId, 1L,
        """{"v":1,"t":"loc_info","timestamp_millis":${point.timestampMillis},"latitude":${point.latitude},""" +
            """"longitude":${point.longitude},"speed_kmh":${point.speedKmh},"address":"Main St","source":"$source"}""",
    )

    /**
     * The repository is built while the link is still Disconnected. The link then switches to
     * Connected for car-1, and runCurrent runs the work this queues; the first reply test shows
     * that this sends RequestLocation to car-1.
     */
    private fun TestScope.connectedRepository(link: Link): DefaultFindRepository {
        val repository = DefaultFindRepository(
            context, link, devices("car-1"), messages, StandardTestDispatcher(testScheduler)
        )
        link.connectionState.value = connected("car-1")
        runCurrent()
        return repository
    }

    @Test
    fun historyIsSampledAndQueriedByDayWindow() {
        val store = FindLocationHistoryStore(context)
        // 86_400_000 ms is one day and 3_600_000 ms is one hour, so these two points fall two days
        // and one hour before now.
        val twoDaysAgo = point(now - 2 * 86_400_000L)
        val hourAgo = point(now - 3_600_000L)
        assertTrue(store.savePoint("car-1", twoDaysAgo, null, FindLocationSource.CAR_GNSS))
        assertTrue(store.savePoint("car-1", hourAgo, null, FindLocationSource.CAR_FUSED))
        // Older than the 7-day history, within 60 s of a kept row, or not from the car: no history row.
        assertFalse(store.savePoint("car-1", point(now - 8 * 86_400_000L), null, FindLocationSource.CAR_GNSS))
        // Only 30 s after the kept hourAgo row, inside the 60 s gap, so it is refused.
        val halfMinuteLater = point(hourAgo.timestampMillis + 30_000L)
        assertFalse(store.savePoint("car-1", halfMinuteLater, null, FindLocationSource.CAR_GNSS))
        assertFalse(store.savePoint("car-1", point(now), null, FindLocationSource.PHONE_ASSISTED))

        // A 1-day window holds only hourAgo; a 3-day window holds both points, oldest first.
        assertEquals(listOf(hourAgo), store.query("car-1", 1))
        assertEquals(listOf(twoDaysAgo, hourAgo), store.query("car-1", 3))
        assertTrue(store.query("car-2", 7).isEmpty())
        // The last location still moves to the newer point the history skipped.
        assertEquals(halfMinuteLater, store.localLatest("car-1")?.point)
    }

    @Test
    fun replyFromConnectedTargetIsStoredAndPublished() = runTest {
        val link = Link()
        val repository = connectedRepository(link)
        // Connecting to the selected car asks it for its location.
        assertEquals(listOf(DeviceCommand.RequestLocation to "car-1"), link.sent)

        val fix = point(now - 5_000L)
        messages.emit(reply("car-1", fix))
        // Lets the repository collect the emitted reply before the state is read.
        runCurrent()

        val state = repository.locationState.value
        assertEquals("car-1", state.deviceId)
        assertEquals(fix, state.point)
        assertEquals("Main St", state.address)
        assertEquals(FindLocationSource.CAR_GNSS, state.sync.source)
        assertNull(state.sync.failureCode)
        // The stored fix also shows up in the 1-day trajectory.
        assertEquals(OperationResult.Success(listOf(fix)), repository.trajectory(1, "t"))
    }

    @Test
    fun replyFromAnotherCarOrOutOfRangeIsRefused() = runTest {
        val repository = connectedRepository(Link())
        // Refused because the id is another car's, because latitude 95 is beyond the 90-degree
        // limit, and because the source is not the car.
        messages.emit(reply("car-2", point(now - 5_000L)))
        messages.emit(reply("car-1", point(now - 5_000L).copy(latitude = 95.0)))
        messages.emit(reply("car-1", point(now - 5_000L), source = "PHONE_ASSISTED"))
        runCurrent()

        assertNull(repository.locationState.value.point)
        // Nothing reached history either, so even the 7-day trajectory is empty.
        assertEquals(OperationResult.Success(emptyList<LocationPoint>()), repository.trajectory(7, "t"))
    }

    @Test
    fun unansweredRequestTimesOut() = runTest {
        val repository = connectedRepository(Link())
        assertNull(repository.locationState.value.sync.failureCode)
        // With no reply, moving virtual time past the pending wait sets the Bluetooth timeout
        // code.
        advanceUntilIdle()
        assertEquals("find_bluetooth_timeout", repository.locationState.value.sync.failureCode)
    }

    @Test
    fun requestsNeedConnectedTargetAndKnownRange() = runTest {
        val link = Link()
        // No connected() call here, so the link stays Disconnected.
        val repository = DefaultFindRepository(
            context, link, devices("car-1"), messages, StandardTestDispatcher(testScheduler)
        )
        assertEquals(
            OperationResult.Failure(OperationFailure("find_device_not_connected", true)),
            repository.requestLocation("t"),
        )
        // 1-day and 7-day ranges are accepted in the tests above; a 2-day range is refused with
        // find_range_unsupported.
        assertEquals(
            OperationResult.Failure(OperationFailure("find_range_unsupported", false)),
            repository.trajectory(2, "t"),
        )
        // Neither refused call sent a command to the link.
        assertTrue(link.sent.isEmpty())
    }
}
