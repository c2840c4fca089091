/*
 * Streams GPS fixes for one share as JSON frames, reporting progress as status strings through
 * onStatus. start checks the provider first and then the permission, and only then registers the
 * listener on the given looper. Each fix passes through onLocation, which builds a frame and hands
 * it to sendLocation together with the fix's elapsed-realtime capture time. The delivery callback
 * reports "streaming" later. isStopped is shared by stop, onLocation and that callback, so nothing
 * is reported once stop has run.
 */
package com.brivaza.airpush.devicelink

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * Streams the phone's GPS fixes of one share to the car as gps frames. Each fix is handed to
 * sendLocation with its elapsed-realtime capture time; a frame the car received reports
 * "streaming", and a missing provider or permission reports its own status.
 */
internal class GpsStreamer(
    context: Context,
    private val looper: Looper,
    private val shareId: Long,
    private val sendLocation: (JSONObject, Long, (Boolean) -> Unit) -> Boolean,
    private val onStatus: (String) -> Unit,
) {
    private val applicationContext = context.applicationContext
    /**
     * May be null; start then reports provider_missing instead of registering.
     */
    private val locationManager = applicationContext.getSystemService(LocationManager::class.java)
    /**
     * Flipped once by stop. Fixes or delivery callbacks that arrive afterwards produce no frame
     * and no status.
     */
    private val isStopped = AtomicBoolean(false)
    /**
     * Incremented before use, so the first frame carries seq 1. The counter is never reset, and a
     * frame that is not accepted still uses up its number.
     */
    private val sequence = AtomicLong(0)
    /**
     * A single listener instance, so removeUpdates in stop matches the one that was registered.
     */
    private val listener = LocationListener { location -> onLocation(location) }

    /**
     * Each failed check reports exactly one status and returns without registering anything.
     */
    fun start() {
        val manager = locationManager
        if (manager == null || !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            onStatus(STATUS_PROVIDER_MISSING)
            return
        }
        if (
            ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            onStatus(STATUS_PERMISSION_MISSING)
            return
        }
        try {
            // A 1000 ms interval with 0f minimum distance delivers fixes even when the phone is
            // not moving; callbacks run on looper.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL_MILLIS, 0f, listener, looper)
            // Stays waiting_location until the first delivered frame switches the status to
            // streaming.
            onStatus(STATUS_WAITING_LOCATION)
        } catch (error: SecurityException) {
            Log.w(TAG, "event=gps_updates_refused share_id=$shareId")
            onStatus(STATUS_PERMISSION_MISSING)
        }
    }

    fun stop() {
        // The compareAndSet makes stop idempotent: only the first call removes updates.
        if (!isStopped.compareAndSet(false, true)) return
        // runCatching swallows any failure from removeUpdates; a null manager skips the call.
        runCatching { locationManager?.removeUpdates(listener) }
    }

    private fun onLocation(location: Location) {
        if (isStopped.get()) return
        val payload = JSONObject()
            .put("v", 1)
            .put("t", "gps")
            .put("share_id", shareId)
            .put("seq", sequence.incrementAndGet())
            .put("lat", location.latitude)
            .put("lng", location.longitude)
            .put("time", location.time)
        // Optional fields are added only when the Location reports them, and floats are widened to
        // Double.
        if (location.hasAccuracy()) payload.put("accuracy", location.accuracy.toDouble())
        if (location.hasSpeed()) payload.put("speed", location.speed.toDouble())
        if (location.hasBearing()) payload.put("bearing", location.bearing.toDouble())
        if (location.hasAltitude()) payload.put("altitude", location.altitude)
        // The return value says whether the frame was taken; the lambda runs later with the
        // delivery outcome.
        val accepted = sendLocation(payload, location.elapsedRealtimeNanos) { delivered ->
            if (delivered && !isStopped.get()) onStatus(STATUS_STREAMING)
        }
        // A refused frame is only logged; the status is left as it was.
        if (!accepted) Log.i(TAG, "event=gps_frame_not_sent share_id=$shareId")
    }

    private companion object {
        const val TAG = "AirPushGpsStreamer"
        const val UPDATE_INTERVAL_MILLIS = 1000L
        const val STATUS_STREAMING = "streaming"
        const val STATUS_WAITING_LOCATION = "waiting_location"
        const val STATUS_PROVIDER_MISSING = "provider_missing"
        const val STATUS_PERMISSION_MISSING = "permission_missing"
    }
}
