/*
 * Logs the route captured at construction each time it is invoked.
 */
package com.brivaza.airpush.phone.ui

import android.util.Log

internal class RouteChangeLogger(private val currentRoute: String?) {
    operator fun invoke() {
        Log.i("AirPushNavigation", "event=navigation_destination_changed route=$currentRoute")
    }
}
