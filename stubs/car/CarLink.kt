/*
 * A STAND-IN CAR for development and tests (not the product's car software): one control link
 * (a GATT connection or an RFCOMM socket) as the car sees it. Newline-framed UTF-8 JSON both ways;
 * dev_info and auth_* go plain until the pairing made a session, everything after that travels in
 * auth_frame. On RFCOMM a `file` header line is followed by the file's raw bytes.
 * Every method runs on the car's own thread (StandInCar.post).
 */
package com.brivaza.airpush.stubs.car

import java.io.ByteArrayOutputStream
import org.json.JSONObject

internal class CarLink(
    private val car: StandInCar,
    val transport: String,
    private val write: (ByteArray) -> Unit,
) {
    private val line = ByteArrayOutputStream()
    private var rawFile: RawFile? = null
    private var pairing: CarPairing? = null
    private var session: CarFrameSession? = null
    /** The pairing waits for the car's user to compare the code. */
    var awaitingConfirmation = false
        private set
    var isReady = false
        private set
    var isOpen = true
        private set

    private class RawFile(val name: String, val size: Long, val sha256: String, val bytes: ByteArrayOutputStream)

    fun onBytes(bytes: ByteArray) {
        var index = 0
        while (index < bytes.size && isOpen) {
            val file = rawFile
            if (file != null) {
                val take = minOf((file.size - file.bytes.size()).toInt(), bytes.size - index)
                file.bytes.write(bytes, index, take)
                index += take
                if (file.bytes.size().toLong() == file.size) finishRawFile(file)
                continue
            }
            val byte = bytes[index++]
            if (byte == '\n'.code.toByte()) {
                val text = line.toString(Charsets.UTF_8.name())
                line.reset()
                if (text.isNotBlank()) onLine(text)
            } else if (byte != '\r'.code.toByte()) {
                line.write(byte.toInt())
            }
        }
    }

    /** Sends a message: sealed once the link is paired, plain before. */
    fun send(message: JSONObject): Boolean {
        if (!isOpen) return false
        val current = session
        return if (isReady && current != null) writeLine(current.seal(message)) else writeLine(message)
    }

    fun close() {
        isOpen = false
        isReady = false
        awaitingConfirmation = false
    }

    /** The car's user confirmed the code: the phone is trusted from now on. */
    fun confirmPairing() {
        val current = pairing ?: return
        val frames = session ?: return
        if (!awaitingConfirmation) return
        awaitingConfirmation = false
        car.trustPhone(current.phoneKey)
        isReady = true
        writeLine(frames.seal(JSONObject().put("v", 1).put("t", "auth_ready").put("request_id", current.requestId).put("car_id", car.deviceId)))
        car.log("$transport paired with ${current.phoneName.ifBlank { "phone" }}")
    }

    fun rejectPairing() {
        val current = pairing ?: return
        val frames = session ?: return
        if (!awaitingConfirmation) return
        awaitingConfirmation = false
        writeLine(frames.seal(JSONObject().put("v", 1).put("t", "auth_error").put("request_id", current.requestId).put("error", "rejected")))
        pairing = null
        session = null
    }

    private fun onLine(text: String) {
        val message = runCatching { JSONObject(text) }.getOrElse {
            car.log("$transport dropped a line that is not JSON")
            return
        }
        if (message.optString("t") == "auth_frame") {
            val frames = session ?: return car.log("$transport dropped a frame before pairing")
            val plain = runCatching { frames.open(message) }.getOrElse {
                car.log("$transport dropped a frame: ${it.message}")
                return
            }
            if (!isReady) {
                if (plain.optString("t") == "auth_cancel") cancelPairing()
                return
            }
            car.record(plain, sealed = true)
            if (plain.optString("t") == "file" && transport == TRANSPORT_RFCOMM) {
                startRawFile(plain)
            } else {
                car.handle(this, plain)
            }
            return
        }
        car.record(message, sealed = false)
        try {
            handshake(message)
        } catch (error: Exception) {
            car.log("$transport pairing failed: ${error.message ?: error.javaClass.simpleName}")
            val requestId = pairing?.requestId ?: message.optString("request_id")
            pairing = null
            session = null
            awaitingConfirmation = false
            writeLine(JSONObject().put("v", 1).put("t", "auth_error").put("request_id", requestId).put("error", "failed"))
        }
    }

    private fun handshake(message: JSONObject) {
        when (message.optString("t")) {
            // A plain dev_info opens a new pairing on this link.
            "dev_info" -> {
                pairing = null
                session = null
                isReady = false
                awaitingConfirmation = false
                writeLine(car.deviceInfo().put("control_auth_v", 1))
            }
            "auth_hello" -> {
                val attempt = CarPairing(car.deviceId, car.identity, message.getString("request_id"), message.getString("commitment"))
                pairing = attempt
                session = null
                writeLine(attempt.commit())
            }
            "auth_reveal" -> {
                val attempt = requireNotNull(pairing) { "no_pairing" }
                require(message.optString("request_id") == attempt.requestId) { "request_id" }
                writeLine(attempt.reveal(message, car::isTrusted))
            }
            "auth_proof" -> {
                val attempt = requireNotNull(pairing) { "no_pairing" }
                require(message.optString("request_id") == attempt.requestId) { "request_id" }
                val carTrusted = attempt.acceptProof(message)
                val frames = attempt.session()
                session = frames
                val code = attempt.shortCode()
                if (carTrusted && attempt.phoneTrusted) {
                    isReady = true
                    writeLine(frames.seal(JSONObject().put("v", 1).put("t", "auth_ready").put("request_id", attempt.requestId).put("car_id", car.deviceId)))
                    car.log("$transport paired again with a trusted phone")
                } else {
                    // The car shows the code before the phone hears it should wait for it.
                    awaitingConfirmation = true
                    car.showPairingCode(this, code)
                    writeLine(frames.seal(JSONObject().put("v", 1).put("t", "auth_wait").put("request_id", attempt.requestId).put("car_id", car.deviceId)))
                }
            }
            "auth_cancel" -> cancelPairing()
            else -> car.log("$transport ignored a plain ${message.optString("t").ifBlank { "message" }}")
        }
    }

    private fun cancelPairing() {
        pairing = null
        session = null
        isReady = false
        awaitingConfirmation = false
        car.log("$transport pairing cancelled by the phone")
    }

    private fun startRawFile(header: JSONObject) {
        val size = header.optLong("size", -1L)
        if (size < 0L) return car.log("$transport dropped a file header without size")
        val file = RawFile(header.optString("name"), size, header.optString("sha256"), ByteArrayOutputStream())
        if (size == 0L) finishRawFile(file) else rawFile = file
    }

    private fun finishRawFile(file: RawFile) {
        rawFile = null
        val bytes = file.bytes.toByteArray()
        car.receiveFile(file.name, bytes, TRANSPORT_RFCOMM, CarCrypto.hex(CarCrypto.sha256(bytes)) == file.sha256.lowercase())
    }

    private fun writeLine(message: JSONObject): Boolean = try {
        write("$message\n".toByteArray(Charsets.UTF_8))
        true
    } catch (error: Exception) {
        car.log("$transport write failed: ${error.javaClass.simpleName}")
        close()
        false
    }

    companion object {
        const val TRANSPORT_BLE = "ble"
        const val TRANSPORT_RFCOMM = "rfcomm"
    }
}
