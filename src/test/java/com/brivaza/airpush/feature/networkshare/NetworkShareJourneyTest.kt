/*
 * Checks hotspot sharing end to end against a StandInCar. The main test first confirms that Home's
 * network-share entry fires the system wireless settings intent. It then sends credentials and a
 * stop through the view model and reads back what the car received and which toasts appeared. The
 * other tests check that the entry still shows in landscape, and that a share without a connected
 * car asks the user to connect first. share wraps the view-model action, because no screen control
 * sends it.
 */
package com.brivaza.airpush.feature.networkshare

import android.Manifest
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brivaza.airpush.R
import com.brivaza.airpush.core.model.ConnectionState
import com.brivaza.airpush.core.model.NetworkShareRequest
import com.brivaza.airpush.devicelink.AirPushDeviceLink
import com.brivaza.airpush.feature.device.DeviceUiAction
import com.brivaza.airpush.phone.ui.AppJourney
import com.brivaza.airpush.stubs.car.StandInCar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Job 31: give the car the phone's hotspot. Home's network-share entry only leads to the system
 * hotspot settings; no screen sends NetworkShareUiAction.Share, so the credentials go through the
 * view-model action from the running MainActivity.
 */
class NetworkShareJourneyTest : AppJourney() {

    @Test
    fun theCarGetsTheHotspotCredentialsAndTheStop() {
        val car = startCar()
        // connectSignedIn leaves the app connected to this car, so the share has a link to travel
        // over.
        connectSignedIn(car)
        compose.onNodeWithText(text(R.string.home_network_share)).performClick()
        compose.onNodeWithText(text(R.string.network_share_open)).performClick()
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, activity { shadowOf(it).nextStartedActivity }.action)

        share(NetworkShareRequest("Pixel hotspot", "hotspot-pass-1", "WPA2"))
        // The test waits for delivery first, because single() would throw on an empty list.
        awaitUi { car.networkShares.isNotEmpty() }
        val sent = car.networkShares.single()
        // The payload keys ssid, pass and security carry the request's three fields in the order
        // they were passed to NetworkShareRequest.
        assertEquals(listOf("Pixel hotspot", "hotspot-pass-1", "WPA2"), listOf(sent.getString("ssid"), sent.getString("pass"), sent.getString("security")))
        awaitUi { ShadowToast.getTextOfLatestToast() == text(R.string.ui_hotspot_sent) }

        activity { it.networkShareViewModel.onAction(NetworkShareUiAction.Stop) }
        // The stop reaches the car as a message of type net_share_stop.
        awaitUi { car.messages("net_share_stop").isNotEmpty() }
        awaitUi { ShadowToast.getTextOfLatestToast() == text(R.string.ui_network_share_stopped) }
    }

    @Test
    @Config(qualifiers = "land")
    fun inLandscapeHomeStillShowsTheNetworkShareEntry() {
        started()
        compose.onNodeWithText(text(R.string.home_network_share)).assertIsDisplayed().performClick()
        compose.onNodeWithText(text(R.string.network_share_open)).assertExists()
    }

    @Test
    fun withoutACarTheShareAsksToConnectFirst() {
        signedUp()
        // signedUp followed by launch starts the app without starting or connecting a car, so the
        // share has no link to use.
        launch()
        share(NetworkShareRequest("Pixel hotspot", "hotspot-pass-1", "WPA2"))
        awaitUi { ShadowToast.getTextOfLatestToast() == text(R.string.ui_connect_bt_before_hotspot) }
    }

    private fun share(request: NetworkShareRequest) =
        activity { it.networkShareViewModel.onAction(NetworkShareUiAction.Share(request)) }


}
