/*
 * A STAND-IN CAR for development and tests (not the product's car software): its Bluetooth side,
 * played through Robolectric's Bluetooth shadows inside the test JVM.
 * - BLE: a scan result carrying the car's service UUID and complete local name (filed with
 *   ShadowBluetoothLeScanner, and handed to scans already running), and a GATT server: every
 *   connectGatt to the car's device gets the car's service (RX written by the phone, TX notified
 *   with its CCCD), and the car stands between the shadow GATT and the phone's callback.
 * - Classic: the car is a bonded dual-mode device, and the RFCOMM socket the phone opens (the
 *   shadow hands out one socket) is served by the car through the socket's pipes.
 */
package com.brivaza.airpush.stubs.car

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.util.ReflectionHelpers

internal object CarUuids {
    val SERVICE: UUID = UUID.fromString("8ce255c1-200a-11e0-ac64-0800200c9a66")
    val RX: UUID = UUID.fromString("8ce255c2-200a-11e0-ac64-0800200c9a66")
    val TX: UUID = UUID.fromString("8ce255c3-200a-11e0-ac64-0800200c9a66")
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    val SPP: UUID = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66")
}

/** The car's BLE advertising and GATT server. */
internal class CarBlePeripheral(private val car: StandInCar, private val device: BluetoothDevice) {
    private var advertised: ScanResult? = null
    private val bridges = mutableListOf<CarGattBridge>()

    fun start() {
        Shadow.extract<ShadowBluetoothDevice>(device).setGattConnectionInterceptor { gatt -> car.post { connect(gatt) } }
        advertise()
    }

    /** Files (again) the scan result with the car's current name. */
    fun advertise() {
        val scanner = checkNotNull(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner) {
            "Bluetooth is off: enable the adapter before starting the stand-in car"
        }
        val shadowScanner = Shadow.extract<ShadowBluetoothLeScanner>(scanner)
        withdraw(shadowScanner)
        val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -48, SystemClock.elapsedRealtimeNanos())
        advertised = result
        shadowScanner.addScanResult(result)
        // Scans already running see the car too, as a real scanner would.
        shadowScanner.activeScans.forEach { scan ->
            val callback: ScanCallback = scan.scanCallback() ?: return@forEach
            if (scan.scanFilters().isNullOrEmpty() || scan.scanFilters().any { it.matches(result) }) {
                callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
        }
    }

    fun stop() {
        BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner?.let { withdraw(Shadow.extract(it)) }
        Shadow.extract<ShadowBluetoothDevice>(device).setGattConnectionInterceptor(null)
        bridges.toList().forEach(CarGattBridge::drop)
        bridges.clear()
    }

    fun dropConnections() {
        bridges.toList().forEach(CarGattBridge::drop)
    }

    private fun withdraw(shadowScanner: ShadowBluetoothLeScanner) {
        val previous = advertised ?: return
        ReflectionHelpers.getField<MutableSet<ScanResult>>(shadowScanner, "scanResults").remove(previous)
        advertised = null
    }

    /** Flags, the complete list of 128-bit service UUIDs, the complete local name. */
    private fun advertisement(): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(2, 0x01, 0x06))
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(CarUuids.SERVICE.leastSignificantBits).putLong(CarUuids.SERVICE.mostSignificantBits).array()
        out.write(17)
        out.write(0x07)
        out.write(uuid)
        val name = car.name.toByteArray(Charsets.UTF_8).take(29).toByteArray()
        out.write(name.size + 1)
        out.write(0x09)
        out.write(name)
        return out.toByteArray()
    }

    private fun connect(gatt: BluetoothGatt) {
        val shadowGatt = Shadow.extract<ShadowBluetoothGatt>(gatt)
        val phone = shadowGatt.gattCallback ?: return
        val service = BluetoothGattService(CarUuids.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val rx = BluetoothGattCharacteristic(
            CarUuids.RX,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        val tx = BluetoothGattCharacteristic(CarUuids.TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        tx.addDescriptor(
            BluetoothGattDescriptor(CarUuids.CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE),
        )
        service.addCharacteristic(rx)
        service.addCharacteristic(tx)
        val bridge = CarGattBridge(car, gatt, phone, tx) { bridges.remove(it) }
        bridges += bridge
        shadowGatt.setGattCallback(bridge)
        shadowGatt.addDiscoverableService(service)
        shadowGatt.allowCharacteristicNotification(tx)
        // The link comes up: the shadow reports STATE_CONNECTED through the bridge.
        shadowGatt.notifyConnection(device.address)
    }
}

/**
 * Stands between the shadow GATT (which calls back synchronously) and the phone's callback: what
 * the phone writes to RX reaches the car's link, and every callback reaches the phone from the
 * car's thread, after the call that caused it has returned, as from a real radio.
 */
internal class CarGattBridge(
    private val car: StandInCar,
    private val gatt: BluetoothGatt,
    private val phone: BluetoothGattCallback,
    private val tx: BluetoothGattCharacteristic,
    private val onGone: (CarGattBridge) -> Unit,
) : BluetoothGattCallback() {
    @Volatile private var mtu = 23
    @Volatile private var notifying = false
    private val link = CarLink(car, CarLink.TRANSPORT_BLE, ::notifyPhone)

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        car.post {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                car.attach(link)
            } else {
                gone()
            }
            phone.onConnectionStateChange(gatt, status, newState)
        }
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) this.mtu = mtu
        car.post { phone.onMtuChanged(gatt, mtu, status) }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        car.post { phone.onServicesDiscovered(gatt, status) }
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        val value = descriptor.value?.copyOf()
        car.post {
            if (descriptor.uuid == CarUuids.CCCD) notifying = value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            phone.onDescriptorWrite(gatt, descriptor, status)
        }
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        // The shadow put the written bytes in the characteristic just before this call.
        val bytes = characteristic.value?.copyOf()
        car.post {
            if (characteristic.uuid == CarUuids.RX && bytes != null && link.isOpen) link.onBytes(bytes)
            phone.onCharacteristicWrite(gatt, characteristic, status)
        }
    }

    /** The car ends the link (out of range, switched off). */
    fun drop() {
        car.post {
            if (!link.isOpen) return@post
            Shadow.extract<ShadowBluetoothGatt>(gatt).notifyDisconnection(gatt.device.address)
            gone()
        }
    }

    private fun gone() {
        link.close()
        car.detach(link)
        onGone(this)
    }

    /** Notifications of at most MTU - 3 bytes each. */
    private fun notifyPhone(bytes: ByteArray) {
        check(notifying && link.isOpen) { "notifications_off" }
        val size = (mtu - 3).coerceIn(20, 512)
        var offset = 0
        while (offset < bytes.size) {
            val end = minOf(bytes.size, offset + size)
            phone.onCharacteristicChanged(gatt, tx, bytes.copyOfRange(offset, end))
            offset = end
        }
    }
}

/**
 * The car's RFCOMM side. The shadow hands every caller of createRfcommSocketToServiceRecord the
 * same socket; the car puts a fresh one in place, reads what the phone writes from the socket's
 * sink, answers into its feeder from one writer thread, and replaces the socket once the phone
 * closed it.
 */
internal class CarRfcommServer(private val car: StandInCar) {
    @Volatile private var running = false
    private var thread: Thread? = null

    fun start() {
        running = true
        thread = Thread({ serve() }, "stand-in-car-rfcomm").apply { isDaemon = true; start() }
    }

    fun stop() {
        running = false
        thread?.interrupt()
        thread = null
    }

    private fun freshSocket(): BluetoothSocket = Shadow.newInstanceOf(BluetoothSocket::class.java).also {
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", it)
    }

    private fun state(socket: BluetoothSocket): String =
        ReflectionHelpers.getField<Any>(Shadow.extract<ShadowBluetoothSocket>(socket), "state").toString()

    private fun serve() {
        var socket = freshSocket()
        var session: Session? = null
        val buffer = ByteArray(16 * 1024)
        try {
            while (running) {
                when (state(socket)) {
                    "CONNECTED" -> {
                        val current = session ?: Session(Shadow.extract(socket)).also { session = it }
                        val sink = Shadow.extract<ShadowBluetoothSocket>(socket).outputStreamSink
                        val available = sink.available()
                        if (available > 0) {
                            val count = sink.read(buffer, 0, minOf(available, buffer.size))
                            if (count > 0) {
                                val chunk = buffer.copyOf(count)
                                car.post { if (current.link.isOpen) current.link.onBytes(chunk) }
                            }
                            // A pipe's reader wakes a writer waiting for room only when it blocks;
                            // this one polls, so it wakes the phone's writer itself.
                            synchronized(sink) { (sink as Object).notifyAll() }
                        } else {
                            Thread.sleep(3)
                        }
                    }
                    "CLOSED" -> {
                        session?.end()
                        session = null
                        socket = freshSocket()
                    }
                    else -> Thread.sleep(10)
                }
            }
        } catch (_: InterruptedException) {
        } catch (error: Exception) {
            car.log("rfcomm stopped: ${error.javaClass.simpleName}")
        } finally {
            session?.end()
        }
    }

    private inner class Session(shadow: ShadowBluetoothSocket) {
        // One writer thread for the socket's life: the pipe checks that its writer is alive.
        private val writer: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "stand-in-car-rfcomm-writer").apply { isDaemon = true } }
        private val feeder = shadow.inputStreamFeeder
        val link = CarLink(car, CarLink.TRANSPORT_RFCOMM) { bytes ->
            writer.execute {
                runCatching { feeder.write(bytes); feeder.flush() }.onFailure { car.log("rfcomm write failed: ${it.javaClass.simpleName}") }
            }
        }

        init {
            car.post { car.attach(link) }
        }

        fun end() {
            car.post {
                link.close()
                car.detach(link)
            }
            writer.shutdown()
        }
    }
}

/** The car as a bonded dual-mode device of the phone's adapter. */
internal fun pairAsClassicDevice(device: BluetoothDevice, name: String) {
    val shadowDevice = Shadow.extract<ShadowBluetoothDevice>(device)
    shadowDevice.setName(name)
    shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_DUAL)
    shadowDevice.setBondState(BluetoothDevice.BOND_BONDED)
    shadowDevice.setUuids(arrayOf(android.os.ParcelUuid(CarUuids.SPP), android.os.ParcelUuid(CarUuids.SERVICE)))
    val adapter = Shadow.extract<ShadowBluetoothAdapter>(BluetoothAdapter.getDefaultAdapter())
    val bonded = BluetoothAdapter.getDefaultAdapter().bondedDevices.orEmpty().toMutableSet()
    bonded += device
    adapter.setBondedDevices(bonded)
}

internal fun unpairClassicDevice(device: BluetoothDevice) {
    val adapter = Shadow.extract<ShadowBluetoothAdapter>(BluetoothAdapter.getDefaultAdapter())
    adapter.setBondedDevices(BluetoothAdapter.getDefaultAdapter().bondedDevices.orEmpty().filterNot { it == device }.toMutableSet())
    Shadow.extract<ShadowBluetoothDevice>(device).setBondState(BluetoothDevice.BOND_NONE)
}
