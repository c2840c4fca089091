/*
 * Keeps up to two callbacks that push JSON to a linked phone, one per Bluetooth transport, and
 * publishes the set of attached transports as a StateFlow. Attach calls and send read the senders
 * under one lock, and each attach call updates the published set inside that lock, so the set
 * matches the senders.
 */
package com.brivaza.airpush.devicelink

import com.brivaza.airpush.core.model.LinkTransport

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONObject

object AirPushPhoneLinkHolder {

    private val lock = Any()
    private var bleSender: ((JSONObject) -> Boolean)? = null
    private var classicSender: ((JSONObject) -> Boolean)? = null
    private val mutableActiveTransports = MutableStateFlow<Set<LinkTransport>>(emptySet())
    val activeTransports: StateFlow<Set<LinkTransport>> = mutableActiveTransports.asStateFlow()

    /**
     * Same as attachBle, so a callback passed here replaces any BLE sender.
     */
    fun attach(sender: (JSONObject) -> Boolean) = attachBle(sender)

    fun attachBle(sender: ((JSONObject) -> Boolean)?) {
        synchronized(lock) {
            bleSender = sender
            updateActiveTransportsLocked()
        }
    }

    fun attachClassic(sender: ((JSONObject) -> Boolean)?) {
        synchronized(lock) {
            classicSender = sender
            updateActiveTransportsLocked()
        }
    }

    /**
     * Caller must hold lock. With only a classic sender attached, this publishes
     * {BLUETOOTH_CLASSIC}.
     */
    private fun updateActiveTransportsLocked() {
        mutableActiveTransports.value = buildSet {
            if (bleSender != null) add(LinkTransport.BLUETOOTH_LOW_ENERGY)
            if (classicSender != null) add(LinkTransport.BLUETOOTH_CLASSIC)
        }
    }

    // Prefers the BLE sender and falls back to the classic one; any sender failure counts as not sent.
    fun send(json: JSONObject): Boolean {
        val sender = synchronized(lock) {
            bleSender ?: classicSender
        } ?: return false
        // The sender runs outside the lock, so a slow send does not block attach calls.
        return try {
            sender.invoke(json)
        } catch (_: Throwable) {
            false
        }
    }
}
