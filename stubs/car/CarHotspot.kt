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
 * Once the phone has them it joins the hotspot: Robolectric's connectivity shadows then show a
 * Wi-Fi network with the hotspot's name, the phone's address on it (PHONE_ADDRESS) and its default
 * route through the car (127.0.0.1), and CarNetworkShadow lets the phone open connections over it.
 * What the car sends to PHONE_ADDRESS reaches the phone on this machine.
 */
package com.brivaza.airpush.stubs.car

import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.MatchAllNetworkSpecifier
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import android.net.wifi.WifiInfo
import android.os.Handler
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers

internal class CarHotspot(private val car: StandInCar) {
    private var health: HttpServer? = null
    private val executor = Executors.newCachedThreadPool { Thread(it, "stand-in-car-hotspot").apply { isDaemon = true } }
    private var secure: HttpsServer? = null
    @Volatile var fingerprint = ""
        private set
    @Volatile var token = ""
        private set
    private var passphrase = ""
    private val cast = JSONObject().put("state", "idle").put("playing", false).put("positionMs", 0).put("durationMs", 0).put("title", "").put("error", "")

    private var network: Network? = null
    private var announcer: ScheduledFuture<*>? = null
    private val served = mutableSetOf<ConnectivityManager.NetworkCallback>()

    val isRunning: Boolean get() = secure != null
    val ssid: String get() = "AutoBox-" + car.deviceId.takeLast(4)

    fun start() {
        try {
            val address = InetAddress.getByName(car.hotspotAddress)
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
        leave()
        health?.stop(0)
        secure?.stop(0)
        health = null
        secure = null
        executor.shutdown()
    }

    /** The answer to hotspot_get: how the phone joins the hotspot and reaches the car there. */
    fun info(requestId: String): JSONObject {
        val reply = JSONObject().put("t", "hotspot_info").put("request_id", requestId).put("ok", isRunning)
        if (!isRunning) return reply.put("error", "hotspot_unavailable")
        return reply.put("ssid", ssid).put("pass", passphrase).put("bssid", BSSID).put("gw", car.hotspotAddress)
            .put("cast_base", "https://${car.hotspotAddress}:$SECURE_PORT").put("tls_fp", fingerprint).put("token", token)
    }

    /** The phone joins the hotspot: its Wi-Fi network shows up for the callbacks registered now and later. */
    fun join() {
        if (network != null || !isRunning) return
        val shadowManager = connectivity()
        val joined = ShadowNetwork.newInstance(NET_ID)
        shadowManager.addNetwork(
            joined,
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
        )
        shadowManager.setLinkProperties(joined, linkProperties())
        network = joined
        served.clear()
        car.log("phone joined the hotspot $ssid as $PHONE_ADDRESS")
        announcer = car.scheduler.scheduleWithFixedDelay({ car.post(::announce) }, 0, 50, TimeUnit.MILLISECONDS)
    }

    /** The phone leaves the hotspot: the callbacks that saw the network lose it. */
    fun leave() {
        val joined = network ?: return
        network = null
        announcer?.cancel(false)
        announcer = null
        registrations().forEach { (callback, registration) ->
            if (ReflectionHelpers.getField<MutableSet<Network>>(registration, "availableNetworks").remove(joined)) {
                deliver(registration) { callback.onLost(joined) }
            }
        }
        connectivity().removeNetwork(joined)
    }

    /** The car's address for what the phone names as its own address on the hotspot. */
    fun reach(address: String): String = if (network != null && address == PHONE_ADDRESS) "127.0.0.1" else address

    /**
     * Hands the network to callbacks registered since the last pass: Robolectric delivers
     * onAvailable and onCapabilitiesChanged to the requests it satisfies, the car adds the link
     * properties.
     */
    private fun announce() {
        val joined = network ?: return
        val current = registrations()
        served.retainAll(current.keys)
        if (current.keys.all { it in served }) return
        connectivity().setNetworkCapabilities(joined, capabilities())
        current.forEach { (callback, registration) ->
            if (!served.add(callback)) return@forEach
            // Queued behind Robolectric's own deliveries on the registration's handler.
            deliver(registration) {
                if (joined in ReflectionHelpers.getField<MutableSet<Network>>(registration, "availableNetworks")) {
                    callback.onLinkPropertiesChanged(joined, linkProperties())
                }
            }
        }
    }

    private fun connectivity(): ShadowConnectivityManager =
        Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))

    private fun registrations(): Map<ConnectivityManager.NetworkCallback, Any> =
        HashMap(ReflectionHelpers.getStaticField<Map<ConnectivityManager.NetworkCallback, Any>>(ShadowConnectivityManager::class.java, "networkCallbacks"))

    /** On the registration's handler (the main looper unless the app named one), as Robolectric delivers. */
    private fun deliver(registration: Any, call: () -> Unit) {
        ReflectionHelpers.getField<Handler>(registration, "handler").post(call)
    }

    private fun capabilities(): NetworkCapabilities = NetworkCapabilities.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
        .setNetworkSpecifier(MatchAllNetworkSpecifier())
        .setTransportInfo(WifiInfo.Builder().setSsid(ssid.toByteArray(Charsets.UTF_8)).setBssid(BSSID).build())
        .build()

    private fun linkProperties(): LinkProperties = LinkProperties().apply {
        interfaceName = "wlan0"
        addLinkAddress(LinkAddress(InetAddress.getByName(PHONE_ADDRESS), 24))
        addRoute(RouteInfo(IpPrefix(InetAddress.getByName("0.0.0.0"), 0), InetAddress.getByName(car.hotspotAddress), "wlan0", RouteInfo.RTN_UNICAST))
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
        /** The address the hotspot gives the phone. */
        const val PHONE_ADDRESS = "10.71.0.2"
        const val BSSID = "5c:0a:11:c4:ff:01"
        private const val NET_ID = 8765
    }
}

/**
 * Lets the phone open connections over a Network under Robolectric (the framework's own path needs
 * the device's resolver): the connection goes out through this machine, where the car listens.
 * Registered in src/test/resources/robolectric.properties.
 */
@Implements(Network::class)
class CarNetworkShadow : ShadowNetwork() {
    @Implementation
    protected fun openConnection(url: URL): URLConnection = url.openConnection()
}
