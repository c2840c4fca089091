/*
 * Connects the phone to a StandInCar over the device link, binds it to the cloud relay through
 * AppCloudRelayGateway, then relays a text that AirPushApiServer records as pushed to the car.
 * setUp grants the Bluetooth permissions, enables the shadowed adapter, starts the car and
 * initializes the shared DeviceLinkSession. tearDown closes the link before stopping the car. Work
 * queued on the main looper advances only when the test idles it, so the blocking binding call
 * runs on a worker thread while the test thread idles the looper in awaitMain.
 */
package com.brivaza.airpush.phone.cloud

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.brivaza.airpush.core.model.CloudBinding
import com.brivaza.airpush.core.model.ConnectionState
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.devicelink.AirPushDeviceLink
import com.brivaza.airpush.devicelink.DeviceLinkSession
import com.brivaza.airpush.domain.ShareGatewayResult
import com.brivaza.airpush.phone.settings.AndroidKeyStoreStandIn
import com.brivaza.airpush.phone.settings.SettingsRepository
import com.brivaza.airpush.stubs.api.AirPushApiServer
import com.brivaza.airpush.stubs.car.StandInCar
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Cloud binding through the connected car and the relay, then a relayed text. */
@RunWith(RobolectricTestRunner::class)
class CloudRelayTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val car = StandInCar(deviceId = "CD34EF56AB12", name = "AutoBox")
    private val settings = SettingsRepository(app)

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        AirPushApiServer.start()
        AirPushApiServer.reset()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        car.start()
        DeviceLinkSession.shared.initialize(app)
    }

    @After
    fun tearDown() {
        AirPushDeviceLink.close()
        car.stop()
    }

    @Test
    fun `binding needs cloud consent, then binds through the car and relays text to it`() {
        val gateway = AppCloudRelayGateway(app, DeviceLinkSession.shared, settings)
        // Before setCloudConsent the gateway refuses with cloud_consent_required and a false flag,
        // and no connection has been made yet.
        assertEquals(ShareGatewayResult.Failure("cloud_consent_required", false), gateway.requestBinding("Pixel"))
        settings.setCloudConsent()
        connect()

        // requestBinding blocks while it works through the connected car. Called directly here, it
        // would keep the main looper from being idled.
        val bound = onWorker { gateway.requestBinding("Pixel") }

        assertEquals(ShareGatewayResult.Success(CloudBinding(car.deviceId, isBound = true)), bound)
        assertEquals(ShareGatewayResult.Success(CloudBinding(car.deviceId, isBound = true)), gateway.currentBinding())
        // currentBinding and relay run on the test thread, and they return without the looper
        // being idled.
        assertEquals(ShareGatewayResult.Success(Unit), gateway.relay("hello from the phone"))
        val pushed = AirPushApiServer.pushedTo(car.deviceId).single()
        assertEquals("text", pushed["kind"])
        assertEquals("hello from the phone", pushed["content"])
    }

    private fun connect() {
        val found = LinkedBlockingQueue<DeviceTarget>()
        // Found devices arrive through the first callback into a queue. The 5 s scan and the 10 s
        // poll bound how long a missing car takes to fail.
        AirPushDeviceLink.scanDevices(5_000L, "scan", null, { found.add(it) }, {}, {})
        val target = checkNotNull(found.poll(10, TimeUnit.SECONDS)) { "the scan found no car" }
        // The scan is cancelled under the same tag it was started with, before connecting.
        AirPushDeviceLink.cancelScanDevices("scan")
        AirPushDeviceLink.connect(app, target)
        awaitMain { AirPushDeviceLink.connectionState.value is ConnectionState.Connected }
    }

    /** Runs a blocking gateway call off the main thread while the main looper keeps running. */
    private fun <T> onWorker(block: () -> T): T {
        // runCatching carries an exception from the worker back to the caller, where getOrThrow
        // rethrows it.
        val result = LinkedBlockingQueue<Result<T>>()
        Thread { result.add(runCatching(block)) }.start()
        var value: Result<T>? = null
        // The queue is polled between looper idles, so the worker's call can make progress that
        // needs the main thread.
        awaitMain { result.poll()?.also { value = it } != null }
        return value!!.getOrThrow()
    }

    private fun awaitMain(done: () -> Boolean) {
        // 25 s bounds every wait, and once it passes, check throws an IllegalStateException saying
        // timed out.
        val deadline = System.currentTimeMillis() + 25_000L
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Each pass runs everything queued on the main looper, then sleeps 10 ms so the other
            // threads can run.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
