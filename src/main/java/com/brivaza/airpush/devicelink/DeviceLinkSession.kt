/*
 * Wraps the AirPushDeviceLink singleton behind an instance so that callers can depend on a
 * DeviceLinkSession, usually `shared`, and tests can swap it out. Every method and property
 * forwards straight to the singleton, and flows and state are read again on each access. Listeners
 * are wrapped in adapters that are stored in a companion map keyed by the caller's listener, so
 * detach can hand the singleton the same adapter that attach registered.
 */
package com.brivaza.airpush.devicelink

import android.content.Context
import com.brivaza.airpush.core.model.ConnectionState
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.VerifiedDeviceMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class DeviceLinkSession {
    interface Listener {
        fun onStateChanged(status: String)
        fun onMessage(message: JSONObject)
        fun onUnavailable()
    }

    val connectionState: StateFlow<ConnectionState>
        get() = AirPushDeviceLink.connectionState

    val messages: Flow<String>
        get() = AirPushDeviceLink.messages

    val verifiedMessages: Flow<VerifiedDeviceMessage>
        get() = AirPushDeviceLink.verifiedMessages

    fun initialize(context: Context) {
        AirPushDeviceLink.initialize(context)
    }

    /**
     * A fresh adapter is built on each call, and only the one stored in listenerAdapters can later
     * be detached.
     */
    fun attach(listener: Listener) {
        val delegate =
            object : AirPushDeviceLink.Listener {
                override fun onStateChanged(status: String) = listener.onStateChanged(status)

                override fun onMessage(message: JSONObject) = listener.onMessage(message)

                override fun onUnavailable() = listener.onUnavailable()
            }
        listenerAdapters[listener] = delegate
        AirPushDeviceLink.attach(delegate)
    }

    fun detach(listener: Listener) {
        // A listener that was never attached, or was already detached, returns here without
        // touching the singleton.
        val delegate = listenerAdapters.remove(listener) ?: return
        AirPushDeviceLink.detach(delegate)
    }

    fun connect(context: Context, target: DeviceTarget?) {
        AirPushDeviceLink.connect(context, target)
    }

    fun close() {
        AirPushDeviceLink.close()
    }

    val isConnected: Boolean get() = AirPushDeviceLink.isConnected()

    fun send(message: JSONObject): Boolean = AirPushDeviceLink.send(message)

    /**
     * A payload that is not a JSON object, such as "hello", makes the JSONObject constructor
     * throw, and runCatching turns that into false instead of letting it escape.
     */
    fun send(payload: String): Boolean = runCatching { send(JSONObject(payload)) }.getOrDefault(false)

    fun setBackgroundSession(isBackground: Boolean) {
        AirPushDeviceLink.setBackgroundSession(isBackground)
    }

    fun deviceName(): String? = AirPushDeviceLink.deviceName()

    companion object {
        // The map lives in the companion, so it is shared by every instance, and ConcurrentHashMap
        // lets attach and detach run on different threads.
        private val listenerAdapters = ConcurrentHashMap<Listener, AirPushDeviceLink.Listener>()

        // Volatile makes a session swapped in by replaceSharedForTests visible to readers on other
        // threads.
        @Volatile
        var shared: DeviceLinkSession = DeviceLinkSession()
            private set

        fun replaceSharedForTests(session: DeviceLinkSession) {
            shared = session
        }
    }
}
