/*
 * Streams GPS fixes from the phone as a cold flow of PhoneNavigationFix. Each collection first
 * checks fine-location permission and that the GPS provider is on. It then sends the last known
 * fix and registers a listener that gets updates on the main looper. validFix drops mocked,
 * inaccurate, out-of-range or stale readings. Failures reach the collector as
 * PhoneNavigationException codes, and the listener is removed when setup fails or the flow closes.
 */
package com.brivaza.airpush.feature.device

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

class PhoneNavigationLocationSource(
    private val locationManager: LocationManager,
    private val permissionCheck: (String) -> Int
) {
    fun updates(): Flow<PhoneNavigationFix> = callbackFlow {
        if (permissionCheck(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw PhoneNavigationException("navigation_permission_denied")
        }
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            throw PhoneNavigationException("navigation_location_disabled")
        }
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // trySend does not suspend, so if the channel buffer is full this fix is dropped
                // instead of blocking the main-looper callback.
                validFix(location)?.let { trySend(it) }
            }
            override fun onProviderDisabled(provider: String) {
                if (provider == LocationManager.GPS_PROVIDER) {
                    // Turning GPS off ends the flow with an error, and awaitClose then unregisters
                    // the listener.
                    close(PhoneNavigationException("navigation_location_disabled"))
                }
            }
        }
        try {
            // The cached fix lets a collector see a position before the first update, but only if
            // validFix still finds it fresh.
            locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { location ->
                validFix(location)?.let { trySend(it) }
            }
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                UPDATE_INTERVAL_MILLIS,
                UPDATE_DISTANCE_METERS,
                listener,
                Looper.getMainLooper()
            )
        } catch (_: SecurityException) {
            // Setup failed before awaitClose was reached, so the listener has to be removed here
            // or nothing would release it.
            removeListener(listener)
            throw PhoneNavigationException("navigation_permission_denied")
        } catch (_: IllegalArgumentException) {
            removeListener(listener)
            throw PhoneNavigationException("navigation_location_unavailable")
        }
        // Suspends until the collector cancels or close is called, then unregisters the listener.
        awaitClose {
            removeListener(listener)
        }
    }.flowOn(Dispatchers.IO)

    private fun removeListener(listener: LocationListener) {
        try {
            locationManager.removeUpdates(listener)
        } catch (error: SecurityException) {
            Log.w("AirPushFind", "event=find_navigation_listener_release_failed error_type=${error.javaClass.simpleName}")
        }
    }

    internal fun validFix(location: Location): PhoneNavigationFix? {
        // isMock exists only from API 31; older releases fall back to the deprecated flag.
        val mocked = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock else @Suppress("DEPRECATION") location.isFromMockProvider
        if (mocked || !location.hasAccuracy()) return null
        if (
            !location.accuracy.isFinite() ||
            location.accuracy <= 0f ||
            location.accuracy > MAX_ACCURACY_METERS ||
            !location.latitude.isFinite() ||
            !location.longitude.isFinite() ||
            location.latitude < -90.0 ||
            location.latitude > 90.0 ||
            location.longitude < -180.0 ||
            location.longitude > 180.0
        ) {
            return null
        }
        // Age is measured on the elapsed-realtime clock, which wall-clock changes do not affect. A
        // fix taken 31 s ago is over the 30 000 ms limit and is rejected, and a negative age is
        // rejected too.
        val age = SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos
        if (location.elapsedRealtimeNanos <= 0L || age < 0L || age > TimeUnit.MILLISECONDS.toNanos(MAX_AGE_MILLIS)) return null
        return PhoneNavigationFix(
            WalkingCoordinate(location.latitude, location.longitude),
            location.accuracy.toDouble(),
            location.elapsedRealtimeNanos
        )
    }

    private companion object {
        /**
         * Asks for updates every 2 s with no minimum distance, so any movement can produce an
         * update.
         */
        private const val UPDATE_INTERVAL_MILLIS = 2_000L
        private const val UPDATE_DISTANCE_METERS = 0f
        private const val MAX_ACCURACY_METERS = 100f
        private const val MAX_AGE_MILLIS = 30_000L
    }
}
