package com.brivaza.airpush.devicelink

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The car's BLE notifications carry one JSON object per line; a line may be split over several
 * notifications and one notification may end one line and start the next.
 */
@RunWith(RobolectricTestRunner::class)
class BleCarClientTest {
    @Test
    fun linesSplitOverNotificationsArriveAsWholeMessages() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val address = "00:11:22:33:44:55"
        val messages = mutableListOf<JSONObject>()
        val client = BleCarClient(context, Handler(Looper.getMainLooper()))
        client.connect(address, onState = {}, onMessage = { messages += it }, onUnavailable = {})
        shadowOf(Looper.getMainLooper()).idle()

        // The car answers the connection scan, and the client opens GATT to it.
        val device = adapter.getRemoteDevice(address)
        val scanCallback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -40, 0L))
        shadowOf(Looper.getMainLooper()).idle()
        val gatt = shadowOf(device).bluetoothGatts.single()
        val gattCallback = shadowOf(gatt).gattCallback
        val tx = BluetoothGattCharacteristic(BleCarClient.TX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)

        listOf("{\"t\":\"recv_", "offer\",\"tid\":\"a1\"}\n\n{\"t\":", "\"clip_value\",\"text\":\"hi\"}\n{\"t\"")
            .forEach { chunk -> gattCallback.onCharacteristicChanged(gatt, tx, chunk.toByteArray()) }
        shadowOf(Looper.getMainLooper()).idle()

        // The empty line is skipped and the unterminated tail waits for its newline.
        assertEquals(listOf("recv_offer", "clip_value"), messages.map { it.getString("t") })
        assertEquals("a1", messages[0].getString("tid"))
        assertEquals("hi", messages[1].getString("text"))
    }
}
