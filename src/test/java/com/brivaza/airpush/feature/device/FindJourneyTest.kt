package com.brivaza.airpush.feature.device

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import com.brivaza.airpush.core.model.ConnectionState
import com.brivaza.airpush.data.FindLocationHistoryStore
import com.brivaza.airpush.devicelink.AirPushDeviceLink
import com.brivaza.airpush.phone.ui.AppJourney
import com.brivaza.airpush.stubs.car.StandInCar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import com.brivaza.airpush.phone.R as PhoneR

/** Job 27: find the car from the Device tab: locate, ring, trajectory range, walking route, the map page. */
class FindJourneyTest : AppJourney() {
    private val locationPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    @Test
    fun findLocatesRingsShowsTheTrackAndPlansAWalkingRoute() {
        grant(*locationPermissions)
        val car = startCar()
        openFindPage(car)
        // The map needs the map-data consent first; with location granted it opens the map page.
        compose.onNodeWithText(text(R.string.find_confirm)).performClick()
        awaitUiAsClockRuns { activity { webView(it) } != null }
        assertEquals(
            "https://appassets.androidplatform.net/find/index.html",
            shadowOf(activity { webView(it) }).lastLoadDataWithBaseURL.baseUrl,
        )

        // Entering the page asked the car for its location (loc_req); the reply is stored and shown.
        awaitUiAsClockRuns { find().location != null }
        assertEquals(car.location!!.latitude, find().location!!.latitude, 1e-6)
        compose.onNodeWithText("People's Square").assertExists()
        assertTrue(car.messages("loc_req").isNotEmpty())

        button(R.string.find_device_action).performClick()
        awaitUiAsClockRuns { car.ringing }

        // The trajectory of the default range (3 days) holds the stored location. The car then
        // reports a fix it took 5 days ago, asked for with the page's refresh button and awaited in
        // the store. Buttons are disabled while loading: the spinner hides 800 ms in, on the
        // looper's clock.
        awaitUiAsClockRuns { find().selectedDays == 3 && find().trajectory.isNotEmpty() }
        val recent = find().trajectory.map { it.timestampMillis }
        val taken = recent.last() - 5 * 86_400_000L
        car.location = car.location!!.copy(timestampMillis = taken)
        awaitUiAsClockRuns { !find().isLoading }
        compose.onNodeWithContentDescription(text(R.string.find_refresh_trajectory)).performClick()
        awaitUiAsClockRuns { FindLocationHistoryStore(context).query(car.deviceId, 7).any { it.timestampMillis == taken } }
        // The range buttons (below the map: scrolled to) select their range and show its fixes.
        for ((days, expected) in listOf(1 to recent, 7 to listOf(taken) + recent)) {
            awaitUiAsClockRuns { !find().isLoading }
            button(if (days == 1) R.string.find_today else R.string.find_recent_seven_days).performScrollTo().performClick()
            awaitUiAsClockRuns { find().selectedDays == days && find().trajectory.map { it.timestampMillis } == expected }
        }

        // The walking route: the phone's own fix near the car, roads from the Overpass replacement.
        val locationManager = context.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.2290; longitude = 121.4725; accuracy = 8f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        button(R.string.find_open_in_map).performScrollTo().performClick()
        awaitUiAsClockRuns(20_000L) { find().navigation.route != null || find().navigation.failureCode != null }
        assertEquals(null, find().navigation.failureCode)
        assertTrue(find().navigation.route!!.distanceMeters > 0.0)
        compose.onNodeWithText(text(R.string.find_navigation_stop)).assertExists()
    }

    @Test
    fun theLicencesOpenFromTheMapCardAndARouteWithoutLocationPermissionSaysWhy() {
        val car = startCar()
        openFindPage(car)
        awaitUiAsClockRuns { find().location != null }
        // The map's licences (the SDK licences document) open from the consent card.
        compose.onNodeWithText(text(R.string.find_map_sdk_licenses)).performClick()
        awaitUiAsClockRuns { activity { webView(it) } != null }
        assertEquals("https://appassets.androidplatform.net/third-party-notices/index.html", shadowOf(activity { webView(it) }).lastLoadedUrl)
        activity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()

        button(R.string.find_open_in_map).performClick()
        // The system asks for location; the user denies it.
        val request = awaitRequest()
        activity {
            @Suppress("DEPRECATION")
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        awaitUiAsClockRuns { find().navigation.failureCode != null }
        compose.onNodeWithText(text(R.string.find_navigation_permission_denied)).assertExists()
    }

    private fun find(): FindUiState = activity { it.findViewModel.uiState.value }

    private fun button(id: Int): SemanticsNodeInteraction = compose.onNode(hasText(text(id)) and hasClickAction())

    private fun webView(activity: android.app.Activity): WebView? {
        fun search(view: android.view.View): WebView? = when (view) {
            is WebView -> view
            is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { search(view.getChildAt(it)) }
            else -> null
        }
        return search(activity.window.decorView)
    }

    private fun awaitRequest(): org.robolectric.shadows.ShadowActivity.PermissionsRequest {
        var request: org.robolectric.shadows.ShadowActivity.PermissionsRequest? = null
        awaitUiAsClockRuns { activity { shadowOf(it).lastRequestedPermission }?.also { request = it } != null }
        return request!!
    }

    /** Signed in, the car connected through the app's device view model, then Device tab -> Find device. */
    private fun openFindPage(car: StandInCar) {
        connectSignedIn(car)
        compose.onNode(hasText(text(PhoneR.string.airpush_tab_device)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        compose.onNodeWithText(text(R.string.device_find)).performClick()
        compose.waitForIdle()
        assertNotNull(compose.onNodeWithText(text(R.string.find_trajectory_playback)).fetchSemanticsNode())
    }

    /**
     * Waits as awaitUntil does, letting Compose recompose between checks and the main looper's
     * clock move on about as fast as real time (the page's loading spinner ends after a delay).
     */
    private fun awaitUiAsClockRuns(timeoutMillis: Long = 10_000L, condition: () -> Boolean) =
        awaitUntil(timeoutMillis) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16))
            runCatching { compose.waitForIdle() }
            condition()
        }
}
