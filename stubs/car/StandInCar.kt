/*
 * A STAND-IN CAR for development and tests (not the product's car software). It lets the app's own
 * device link run inside the Robolectric JVM: it shows up in a BLE scan (and as a bonded Classic
 * device), does the car's half of the pairing, answers every message a job sends with a reply
 * computed from the request, keeps what it received so a run can read it back, offers files to the
 * phone, and serves its Wi-Fi hotspot side on this machine.
 *
 *   val car = StandInCar(deviceId = "AB12CD34EF56", name = "AutoBox").start()   // Bluetooth on first
 *   ... the app scans, connects, pairs (car.pairingCode is the code on both screens) ...
 *   car.await("text").getString("text"); car.texts; car.files; car.gestures; car.gpsFrames
 *   car.offerFiles(CarFile("photo.jpg", "image/jpeg", bytes))
 *   car.stop()
 * start() must run inside the Robolectric test (the shadows are per test). The relay calls (bind
 * code, log upload, wallpaper download) go to relayBase, the API stand-in's relay.example.
 */
package com.brivaza.airpush.stubs.car

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import java.security.KeyPair
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONArray
import org.json.JSONObject

/** A file the car received: over RFCOMM (`file` + raw bytes) or over its hotspot's transfer API. */
class CarReceivedFile(val name: String, val bytes: ByteArray, val via: String, val isIntact: Boolean)

/** A file the car offers to the phone. */
class CarFile(val name: String, val mime: String, val bytes: ByteArray)

data class CarLocation(
    val latitude: Double,
    val longitude: Double,
    val speedKmh: Double? = null,
    val accuracyMeters: Double? = null,
    val address: String? = null,
    val source: String = "CAR_GNSS",
    /** When the car took this fix; null reports the fix as taken at the request. */
    val timestampMillis: Long? = null,
)

data class CarWifiNetwork(val ssid: String, val level: Int, val isProtected: Boolean, val isSaved: Boolean, val password: String = "")

class StandInCar(
    val deviceId: String = "AB12CD34EF56",
    name: String = "AutoBox",
    /** One address for BLE and Classic: the car is a dual-mode device. */
    val address: String = "5C:0A:11:C4:00:01",
) {
    @Volatile var name: String = name
        private set
    @Volatile var model = "AutoBox Pro"
    @Volatile var firmware = "AB-2.4.0"
    @Volatile var firmwareUpdate: String? = null
    @Volatile var gpsShareVersion = 2
    @Volatile var location: CarLocation? = CarLocation(31.2304, 121.4737, speedKmh = 0.0, accuracyMeters = 5.0, address = "People's Square")
    @Volatile var clipboard = ""
    @Volatile var locale = "en-US"
    @Volatile var webCastOn = false
    @Volatile var ringing = false
        private set
    @Volatile var connectedWifi: String? = null
        private set
    @Volatile var wallpaper: ByteArray? = null
        private set
    @Volatile var logText = "stand-in car log\nboot ok\nbluetooth ready\n"
    val wifiNetworks: MutableList<CarWifiNetwork> = CopyOnWriteArrayList(
        listOf(CarWifiNetwork("Home-5G", -45, isProtected = true, isSaved = true, password = "home-pass-1"), CarWifiNetwork("Cafe Guest", -71, isProtected = false, isSaved = false)),
    )
    /** The relay the car talks to (bind codes, log uploads, wallpaper downloads). */
    @Volatile var relayBase = "https://relay.example"
    /** The car's address on its hotspot, as the phone reaches it. */
    @Volatile var hotspotAddress = "127.0.0.1"
    /** The car's user confirms the pairing code by themselves after this delay; false waits for confirmPairing(). */
    @Volatile var autoConfirmPairing = true
    @Volatile var pairingConfirmDelayMillis = 1_000L
    /** The code the car shows while a pairing waits for confirmation (the phone shows the same). */
    @Volatile var pairingCode: String? = null
        private set

    internal val identity: KeyPair = CarCrypto.newP256()
    private val trustedPhones = Collections.synchronizedSet(mutableSetOf<String>())
    private val thread: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { Thread(it, "stand-in-car").apply { isDaemon = true } }
    internal val scheduler: ScheduledExecutorService get() = thread
    internal val background = Executors.newCachedThreadPool { Thread(it, "stand-in-car-io").apply { isDaemon = true } }
    private val links = CopyOnWriteArrayList<CarLink>()
    private val lock = Object()
    /** Each message with whether it came sealed in an auth_frame. */
    private val receivedMessages = mutableListOf<Pair<JSONObject, Boolean>>()
    private val receivedFiles = CopyOnWriteArrayList<CarReceivedFile>()
    private val offers = java.util.concurrent.ConcurrentHashMap<String, CarOffer>()
    private var device: BluetoothDevice? = null
    private var ble: CarBlePeripheral? = null
    private var rfcomm: CarRfcommServer? = null
    private val relay = CarRelayClient(this)
    internal val hotspot = CarHotspot(this)

    // ------------------------------------------------------------------ start, stop, links

    /** Advertises, bonds as a Classic device, serves RFCOMM and the hotspot. Needs Bluetooth on. */
    fun start(): StandInCar {
        check(!thread.isShutdown) { "a stopped stand-in car does not start again" }
        val adapter = checkNotNull(BluetoothAdapter.getDefaultAdapter()) { "no Bluetooth adapter" }
        check(adapter.isEnabled) { "Bluetooth is off: enable the adapter before starting the stand-in car" }
        val carDevice = adapter.getRemoteDevice(address)
        device = carDevice
        pairAsClassicDevice(carDevice, name)
        ble = CarBlePeripheral(this, carDevice).also { it.start() }
        rfcomm = CarRfcommServer(this).also { it.start() }
        hotspot.start()
        log("started: $name ($deviceId) at $address")
        return this
    }

    /** Ends the car for good: links, advertising, bond, hotspot, its threads. */
    fun stop() {
        ble?.stop()
        rfcomm?.stop()
        hotspot.stop()
        device?.let(::unpairClassicDevice)
        ble = null
        rfcomm = null
        links.forEach(CarLink::close)
        links.clear()
        // What is queued still runs; later work is dropped.
        thread.shutdown()
        background.shutdown()
        log("stopped")
    }

    /** Ends the car's Bluetooth links, as when it drives out of range. */
    fun disconnect() {
        ble?.dropConnections()
    }

    val isPaired: Boolean get() = links.any(CarLink::isReady)

    internal fun attach(link: CarLink) { links += link }

    internal fun detach(link: CarLink) { links -= link }

    internal fun post(block: () -> Unit) {
        if (thread.isShutdown) return
        try {
            thread.execute {
                try {
                    block()
                } catch (error: Exception) {
                    log("error: ${error.javaClass.simpleName}: ${error.message}")
                }
            }
        } catch (_: RejectedExecutionException) {
        }
    }

    internal fun log(text: String) = println("[stand-in-car] $text")

    // ------------------------------------------------------------------ pairing

    internal fun isTrusted(phoneKey: String) = phoneKey in trustedPhones

    internal fun trustPhone(phoneKey: String) { trustedPhones += phoneKey }

    internal fun showPairingCode(link: CarLink, code: String) {
        pairingCode = code
        log("pairing code $code")
        if (autoConfirmPairing) thread.schedule({ post { link.confirmPairing() } }, pairingConfirmDelayMillis, TimeUnit.MILLISECONDS)
    }

    fun confirmPairing() = post { links.filter(CarLink::awaitingConfirmation).forEach(CarLink::confirmPairing) }

    fun rejectPairing() = post { links.filter(CarLink::awaitingConfirmation).forEach(CarLink::rejectPairing) }

    /** Forgets every phone it trusted, so the next pairing asks for the code again. */
    fun forgetPhones() = trustedPhones.clear()

    // ------------------------------------------------------------------ what it received

    /** Every message the car received (handshake ones plain, the rest decrypted), oldest first. */
    val messages: List<JSONObject> get() = synchronized(lock) { receivedMessages.map { JSONObject(it.first.toString()) } }

    fun messages(type: String): List<JSONObject> = messages.filter { it.optString("t") == type }

    /** The messages of this type that reached the car sealed (true) or plain (false). */
    fun messages(type: String, sealed: Boolean): List<JSONObject> = synchronized(lock) {
        receivedMessages.filter { it.first.optString("t") == type && it.second == sealed }.map { JSONObject(it.first.toString()) }
    }

    val texts: List<String> get() = messages("text").map { it.optString("text") }
    val webLinks: List<JSONObject> get() = messages("share_web_link")
    val gestures: List<JSONObject> get() = messages.filter { it.optString("t").let { t -> t.startsWith("touch_") || t.startsWith("mouse_") || t.startsWith("knob") || t.startsWith("key_") || t == "cursor_hide" } }
    val handwriting: List<JSONObject> get() = messages("handwrite")
    val gpsFrames: List<JSONObject> get() = messages("gps")
    val networkShares: List<JSONObject> get() = messages("net_share")
    val files: List<CarReceivedFile> get() = receivedFiles.toList()

    /** The first message of this type the car received (earlier ones count), waiting up to the timeout. */
    fun await(type: String, timeoutMillis: Long = 10_000L, matching: (JSONObject) -> Boolean = { true }): JSONObject {
        val deadline = System.currentTimeMillis() + timeoutMillis
        synchronized(lock) {
            while (true) {
                receivedMessages.firstOrNull { it.first.optString("t") == type && matching(it.first) }?.let { return JSONObject(it.first.toString()) }
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) throw TimeoutException("the stand-in car received no $type")
                lock.wait(left)
            }
        }
    }

    fun awaitFile(timeoutMillis: Long = 10_000L): CarReceivedFile {
        val deadline = System.currentTimeMillis() + timeoutMillis
        synchronized(lock) {
            while (receivedFiles.isEmpty()) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) throw TimeoutException("the stand-in car received no file")
                lock.wait(left)
            }
            return receivedFiles.first()
        }
    }

    /** Forgets what it received. */
    fun clearReceived() = synchronized(lock) {
        receivedMessages.clear()
        receivedFiles.clear()
    }

    internal fun record(message: JSONObject, sealed: Boolean) = synchronized(lock) {
        receivedMessages += JSONObject(message.toString()) to sealed
        lock.notifyAll()
    }

    internal fun receiveFile(name: String, bytes: ByteArray, via: String, isIntact: Boolean) = synchronized(lock) {
        receivedFiles += CarReceivedFile(name, bytes, via, isIntact)
        log("received file $name (${bytes.size} bytes over $via${if (isIntact) "" else ", checksum mismatch"})")
        lock.notifyAll()
    }

    // ------------------------------------------------------------------ sending to the phone

    /** Sends a message to the phone over the paired link. */
    fun send(message: JSONObject) = post { links.firstOrNull(CarLink::isReady)?.send(message) ?: log("no paired link for ${message.optString("t")}") }

    /** Offers files to the phone (recv_offer); once the phone answers recv_ready the car uploads them. Returns the transfer id. */
    fun offerFiles(vararg files: CarFile): String {
        val offer = CarOffer("car" + CarCrypto.hex(CarCrypto.randomBytes(8)), files.toList())
        offers[offer.tid] = offer
        val list = JSONArray()
        files.forEach { list.put(JSONObject().put("name", it.name).put("size", it.bytes.size).put("mime", it.mime)) }
        send(JSONObject().put("v", 1).put("t", "recv_offer").put("tid", offer.tid).put("files", list).put("goip", hotspotAddress).put("recv_tls_v", 1))
        return offer.tid
    }

    /** Where an offer stands: offered, rejected:<reason>, cancelled, uploading, done:<ok>/<failed>. */
    fun offerState(tid: String): String? = offers[tid]?.state

    fun awaitOffer(tid: String, timeoutMillis: Long = 20_000L): String {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < deadline) {
            val state = offerState(tid) ?: return "unknown"
            if (state != "offered" && state != "uploading") return state
            Thread.sleep(20)
        }
        throw TimeoutException("offer $tid still ${offerState(tid)}")
    }

    // ------------------------------------------------------------------ answers

    internal fun deviceInfo(): JSONObject = JSONObject()
        .put("v", 1).put("t", "dev_info_reply")
        .put("deviceId", deviceId).put("name", name).put("gps_share_v", gpsShareVersion)
        .put("airpush", firmware.substringAfter('-')).put("model", model).put("brand", "Stand-in")
        .put("android", "12").put("cpu", "8 x Cortex-A55").put("screen", "1920x720")
        .put("ramAvail", 1_610_612_736L).put("ramTotal", 4_294_967_296L).put("battery", "12.6 V")
        .put("uptime", "2h 14m").put("storageTotal", 31_138_512_896L).put("storageFree", 18_253_611_008L)
        .put("ip", if (hotspot.isRunning) "Wi-Fi hotspot $hotspotAddress" else "Bluetooth").put("serial", "SIC$deviceId")

    /** The car's answer to a message the phone sent over a paired link. */
    internal fun handle(link: CarLink, message: JSONObject) {
        val reply = { answer: JSONObject -> link.send(answer.put("v", 1)) }
        when (val type = message.optString("t")) {
            "dev_info" -> reply(deviceInfo())
            "clip_set" -> clipboard = message.optString("text")
            "clip_get" -> reply(
                JSONObject().put("t", "clip_value").put("trace_id", message.optString("trace_id")).apply {
                    if (clipboard.isEmpty()) put("error", "clipboard_empty") else put("text", clipboard)
                },
            )
            "dev_name_set" -> renamed(message, reply)
            "locale_set", "locale_update" -> {
                val tag = message.optString("tag").ifBlank { message.optString("locale") }
                val ok = Regex("[A-Za-z]{2,3}([-_][A-Za-z0-9]{2,8})*").matches(tag)
                if (ok) locale = tag
                reply(JSONObject().put("t", "locale_result").put("ok", ok).put("msg", if (ok) tag else "invalid_locale"))
            }
            "wifi_scan" -> reply(
                JSONObject().put("t", "wifi_list").put("ok", true).put("err", "").put(
                    "list",
                    JSONArray().apply {
                        wifiNetworks.forEach { put(JSONObject().put("s", it.ssid).put("l", it.level).put("p", if (it.isProtected) 1 else 0).put("k", if (it.isSaved) 1 else 0)) }
                    },
                ),
            )
            "wifi_connect" -> {
                val ssid = message.optString("ssid")
                val network = wifiNetworks.firstOrNull { it.ssid == ssid }
                val msg = when {
                    network == null -> "network_not_found"
                    network.isProtected && message.optString("pass") != network.password -> "wrong_password"
                    else -> "connected"
                }
                if (msg == "connected") connectedWifi = ssid
                reply(JSONObject().put("t", "wifi_result").put("ok", msg == "connected").put("msg", msg))
            }
            "fota_check", "fota_query" -> reply(
                JSONObject().put("t", "fota_info").put("firmware", firmware).put("releaseDate", "2025-03-18").put("device", model)
                    .put("fotaApp", "com.standin.fota").put("note", firmwareUpdate?.let { "Update $it available" } ?: "Up to date")
                    .put("hasFota", firmwareUpdate != null),
            )
            "fota_open" -> reply(JSONObject().put("t", "fota_open_result").put("ok", true))
            "log_fetch" -> background.execute {
                val max = message.optInt("maxBytes", 65_536).coerceIn(1, 1_048_576)
                val text = logText.toByteArray(Charsets.UTF_8).let { String(it.copyOfRange(maxOf(0, it.size - max), it.size), Charsets.UTF_8) }
                val url = relay.uploadLog(text)
                post {
                    reply(
                        JSONObject().put("t", "log_data").put("request_id", message.optString("request_id")).put("ok", url != null)
                            .apply { if (url != null) put("url", url) else put("error", "log_upload_failed") },
                    )
                }
            }
            "log_upload" -> background.execute {
                val ok = relay.uploadLog(logText) != null
                post { reply(JSONObject().put("t", "log_upload_result").put("ok", ok)) }
            }
            "wallpaper_set", "wallpaper_data" -> background.execute {
                val bytes = relay.download(message.optString("url"))
                if (bytes != null) wallpaper = bytes
                post { reply(JSONObject().put("t", "wallpaper_result").put("ok", bytes != null).put("msg", if (bytes != null) "applied" else "download_failed")) }
            }
            "webcast_get", "webcast_query" -> reply(webCastState())
            "webcast_set" -> {
                webCastOn = message.optBoolean("on")
                reply(webCastState())
            }
            "bind_req" -> background.execute {
                val code = relay.bindCode()
                post { reply(JSONObject().put("t", "bind_info").put("car", deviceId).put("code", code.orEmpty()).put("host", relayBase)) }
            }
            "loc_req" -> reply(locationReply())
            "ring" -> ringing = true
            "ring_stop" -> ringing = false
            "recv_ready" -> offers[message.optString("tid")]?.let { offer -> upload(link, offer, message) }
            "recv_reject" -> offers[message.optString("tid")]?.state = "rejected:${message.optString("reason")}"
            "recv_cancel" -> offers[message.optString("tid")]?.state = "cancelled"
            "hotspot_get" -> {
                reply(hotspot.info(message.optString("request_id")))
                hotspot.join()
            }
            "" -> if (message.has("name") && message.has("deviceId")) renamed(message, reply)
            else -> if (type !in QUIET) log("kept ${type}")
        }
    }

    private fun renamed(message: JSONObject, reply: (JSONObject) -> Boolean) {
        val requested = message.optString("name").trim()
        val ok = requested.isNotEmpty() && requested.length <= 32
        if (ok) {
            name = requested
            device?.let { pairAsClassicDevice(it, requested) }
            ble?.advertise()
        }
        reply(JSONObject().put("t", "dev_name_result").put("ok", ok).put("name", name))
    }

    private fun webCastState() = JSONObject().put("t", "webcast_state").put("ok", true).put("installed", true).put("on", webCastOn).put("msg", "")

    private fun locationReply(): JSONObject {
        val fix = location
        val reply = JSONObject().put("t", "loc_info").put("timestamp_millis", fix?.timestampMillis ?: System.currentTimeMillis())
        if (fix == null) return reply.put("latitude", JSONObject.NULL).put("longitude", JSONObject.NULL).put("source", "CAR_GNSS")
        reply.put("latitude", fix.latitude).put("longitude", fix.longitude).put("source", fix.source)
        fix.speedKmh?.let { reply.put("speed_kmh", it) }
        fix.accuracyMeters?.let { reply.put("accuracy_meters", it) }
        fix.address?.let { reply.put("address", it) }
        return reply
    }

    private fun upload(link: CarLink, offer: CarOffer, ready: JSONObject) {
        if (offer.state != "offered") return
        offer.state = "uploading"
        background.execute {
            var ok = 0
            offer.files.forEachIndexed { index, file ->
                if (relay.uploadToPhone(ready, offer.tid, index, file)) ok++
            }
            val failed = offer.files.size - ok
            offer.state = "done:$ok/$failed"
            log("offer ${offer.tid}: $ok sent, $failed failed")
            post { link.send(JSONObject().put("v", 1).put("t", "recv_done").put("tid", offer.tid).put("ok", ok).put("failed", failed)) }
        }
    }

    internal class CarOffer(val tid: String, val files: List<CarFile>) {
        @Volatile var state = "offered"
    }

    private companion object {
        /** Kept without a log line: the frequent ones. */
        val QUIET = setOf("gps", "touch_move", "mouse_move", "touch_scroll")
    }
}
