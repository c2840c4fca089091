/*
 * Runs the real AirPushDeviceLink singleton against an in-process StandInCar. Setup installs
 * AndroidKeyStoreStandIn, grants the BLE permissions and enables the shadow adapter. It starts the
 * car with pairing confirmation held back, then initialises the link; teardown closes the link
 * before stopping the car. The test scans, connects and waits for the pairing prompt, confirms on
 * the car, then polls until the link reports Connected.
 */
package com.brivaza.airpush.devicelink

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import androidx.test.core.app.ApplicationProvider
import com.brivaza.airpush.core.model.ConnectionState
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.phone.settings.AndroidKeyStoreStandIn
import com.brivaza.airpush.stubs.car.StandInCar
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's own device link against the stand-in car: scan, pairing with the short code, encrypted identity. */
@RunWith(RobolectricTestRunner::class)
class DeviceLinkPairingTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val car = StandInCar(deviceId = "AB12CD34EF56", name = "AutoBox")

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The car waits for confirmPairing, so the test can read the prompt first.
        car.autoConfirmPairing = false
        car.start()
        AirPushDeviceLink.initialize(app)
    }

    @After
    fun tearDown() {
        AirPushDeviceLink.close()
        car.stop()
    }

    @Test
    fun `the link finds the car, shows its pairing code and confirms its identity over the encrypted session`() {
        val found = LinkedBlockingQueue<DeviceTarget>()
        // Scans for 5 s under the id "scan"; each target found is queued, and the call is asserted
        // to return true.
        assertTrue(AirPushDeviceLink.scanDevices(5_000L, "scan", null, { found.add(it) }, {}, {}))
        // Waits up to 10 s for the first target the scan reports.
        val target = checkNotNull(found.poll(10, TimeUnit.SECONDS)) { "the scan found no car" }
        AirPushDeviceLink.cancelScanDevices("scan")
        assertEquals(car.address, target.address)
        assertEquals("AutoBox", target.displayName)

        AirPushDeviceLink.connect(app, target)
        val prompt = awaitValue { AirPushDeviceLink.authorizationPrompt.value }
        // Both sides must derive the same short code from the handshake.
        assertEquals(car.pairingCode, prompt.shortCode)
        car.confirmPairing()

        val connected = awaitValue { AirPushDeviceLink.connectionState.value as? ConnectionState.Connected }
        assertEquals(car.deviceId, connected.target.deviceId)
        assertEquals("AutoBox", connected.target.displayName)
        // The identity request went through the session, and the reply's GPS version was read from it.
        assertEquals(1, car.messages("dev_info", sealed = true).size)
        assertTrue(AirPushDeviceLink.isGpsSharingSupported())
    }

    /**
     * Polls every 10 ms for up to 10 s and makes one last read after the deadline; if that is
     * still null, checkNotNull throws IllegalStateException with "timed out".
     */
    private fun <T : Any> awaitValue(read: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000L
        while (System.currentTimeMillis() < deadline) {
            read()?.let { return it }
            Thread.sleep(10)
        }
        return checkNotNull(read()) { "timed out" }
    }
}
