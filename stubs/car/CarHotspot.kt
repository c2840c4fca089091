/*
 * A STAND-IN CAR for development and tests (not the product's car software): its Wi-Fi hotspot
 * side, listening on this machine (the car's hotspot address, 127.0.0.1 by default):
 *   http://<car>:8098/health                  {"ok":true}
 *   https://<car>:8765/transfer/v1/health     {"ok":true}            (Bearer <control token>)
 *   https://<car>:8765/transfer/v1/upload     octet-stream + X-Filename -> a received file, {"ok":true}
 *   https://<car>:8765/transfer/v1/text       text/plain -> a received text, {"ok":true}
 *   https://<car>:8765/cast/v1/load|play|pause|stop|seek, GET /cast/v1/state   the car's renderer
 * The HTTPS server has a fresh self-signed certificate; its fingerprint, the control token, the
 * hotspot name and passphrase reach the phone in hotspot_info (the answer to hotspot_get).
 */
package com.brivaza.airpush.stubs.car

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONObject

internal class CarHotspot(private val car: StandInCar) {
    private var health: HttpServer? = null
    private var secure: HttpsServer? = null
    @Volatile var fingerprint = ""
        private set
    @Volatile var token = ""
        private set
    private var passphrase = ""
    private val cast = JSONObject().put("state", "idle").put("playing", false).put("positionMs", 0).put("durationMs", 0).put("title", "").put("error", "")

    val isRunning: Boolean get() = secure != null
    val ssid: String get() = "AutoBox-" + car.deviceId.takeLast(4)

    fun start() {
        try {
            val address = InetAddress.getByName(car.hotspotAddress)
            val executor = Executors.newCachedThreadPool { Thread(it, "stand-in-car-hotspot").apply { isDaemon = true } }
            health = HttpServer.create(InetSocketAddress(address, HEALTH_PORT), 16).apply {
                createContext("/") { exchange -> respond(exchange, if (exchange.requestURI.path == "/health") 200 else 404, JSONObject().put("ok", exchange.requestURI.path == "/health")) }
                this.executor = executor
                start()
            }
            val (context, fp) = CarTls.serverContext("stand-in-car-hotspot")
            fingerprint = fp
            token = CarCrypto.hex(CarCrypto.randomBytes(32))
            passphrase = CarCrypto.hex(CarCrypto.randomBytes(6))
            secure = HttpsServer.create(InetSocketAddress(address, SECURE_PORT), 16).apply {
                httpsConfigurator = HttpsConfigurator(context)
                createContext("/") { exchange -> serveSecure(exchange) }
                this.executor = executor
                start()
            }
        } catch (error: Exception) {
            car.log("hotspot not started: ${error.javaClass.simpleName}: ${error.message}")
            stop()
        }
    }

    fun stop() {
        health?.stop(0)
        secure?.stop(0)
        health = null
        secure = null
    }

    /** The answer to hotspot_get: how the phone joins the hotspot and reaches the car there. */
    fun info(requestId: String): JSONObject {
        val reply = JSONObject().put("t", "hotspot_info").put("request_id", requestId).put("ok", isRunning)
        if (!isRunning) return reply.put("error", "hotspot_unavailable")
        return reply.put("ssid", ssid).put("pass", passphrase).put("bssid", "5c:0a:11:c4:ff:01").put("gw", car.hotspotAddress)
            .put("cast_base", "https://${car.hotspotAddress}:$SECURE_PORT").put("tls_fp", fingerprint).put("token", token)
    }

    val castState: JSONObject get() = synchronized(cast) { JSONObject(cast.toString()) }

    private fun serveSecure(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") {
            return respond(exchange, 401, JSONObject().put("ok", false).put("error", "unauthorized"))
        }
        val path = exchange.requestURI.path
        val body = exchange.requestBody.use { it.readBytes() }
        when (path) {
            "/transfer/v1/health" -> respond(exchange, 200, JSONObject().put("ok", true))
            "/transfer/v1/upload" -> {
                val name = URLDecoder.decode(exchange.requestHeaders.getFirst("X-Filename").orEmpty(), "UTF-8").ifBlank { "file" }
                car.receiveFile(name, body, "wifi", true)
                respond(exchange, 200, JSONObject().put("ok", true))
            }
            "/transfer/v1/text" -> {
                car.record(JSONObject().put("v", 1).put("t", "text").put("text", String(body, Charsets.UTF_8)).put("via", "wifi"), sealed = false)
                respond(exchange, 200, JSONObject().put("ok", true))
            }
            "/cast/v1/state" -> respond(exchange, 200, castState)
            "/cast/v1/load", "/cast/v1/play", "/cast/v1/pause", "/cast/v1/stop", "/cast/v1/seek" -> {
                val request = runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrDefault(JSONObject())
                car.record(JSONObject(request.toString()).put("t", "cast_" + path.substringAfterLast('/')), sealed = false)
                castCommand(path.substringAfterLast('/'), request)
                respond(exchange, 200, JSONObject().put("ok", true))
            }
            else -> respond(exchange, 404, JSONObject().put("ok", false).put("error", "not_found"))
        }
    }

    /** The renderer plays what it was given: load starts it, the others move its state. */
    private fun castCommand(command: String, request: JSONObject) = synchronized(cast) {
        when (command) {
            "load" -> cast.put("state", "playing").put("playing", true).put("positionMs", 0).put("durationMs", 180_000)
                .put("title", request.optString("title")).put("uri", request.optString("uri")).put("error", "")
            "play" -> cast.put("state", "playing").put("playing", true)
            "pause" -> cast.put("state", "paused").put("playing", false)
            "stop" -> cast.put("state", "stopped").put("playing", false).put("positionMs", 0)
            "seek" -> cast.put("positionMs", request.optLong("positionMs").coerceIn(0L, cast.optLong("durationMs")))
        }
    }

    private fun respond(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val HEALTH_PORT = 8098
        const val SECURE_PORT = 8765
    }
}
