package com.brivaza.airpush.phone.fleet

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import com.brivaza.airpush.R
import com.brivaza.airpush.feature.mine.MineDestination
import com.brivaza.airpush.phone.ui.AppJourney
import com.brivaza.airpush.stubs.api.AirPushApiServer
import com.brivaza.airpush.stubs.car.StandInCar
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 28: fleet from the Me tab: create, invite, map, leave; join by an invitation deep link. */
class FleetJourneyTest : AppJourney() {

    @Test
    fun createInviteShowTheMapAndLeave() {
        // boundCar grants location before the car starts, so the map consent is the only step
        // before the fleet page loads.
        val car = boundCar()
        open(MineDestination.FLEET)
        // The fleet page needs the map consent (location is granted) before it loads.
        awaitText(text(R.string.privacy_map_agree))
        compose.onNodeWithText(text(R.string.privacy_map_agree)).performClick()
        awaitText(text(R.string.fleet_create_action))
        compose.onNodeWithText(text(R.string.fleet_create_action)).performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Weekend drive")
        compose.onNodeWithText(text(R.string.fleet_create_confirm)).performClick()
        // Waits for the view model to report the typed name before checking the screen, because
        // creation finishes asynchronously.
        awaitUi { fleet()?.displayName == "Weekend drive" }
        compose.onNodeWithText("Weekend drive").assertExists()

        compose.onNodeWithText(text(R.string.fleet_invite)).performClick()
        // The invite action starts a chooser, and the link to share is the EXTRA_TEXT of the
        // intent wrapped in its EXTRA_INTENT.
        val chooser = awaitStartedActivity()
        val shared = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The link must end in at least one word character after /f/, so a link with an empty
        // token fails.
        assertTrue(shared, Regex("https://links.example/f/\\w+").containsMatchIn(shared))

        // The map page (its JavaScript does not run here): the dialog's status line gets the member counts.
        AirPushApiServer.reportCarLocation(car.deviceId, 31.23, 121.47, 12.0)
        compose.onNodeWithText(text(R.string.fleet_open_map)).performClick()
        // Advances the main looper's clock by 700 ms, so work posted with a delay up to that long
        // runs before the test polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        // The snapshot is filled asynchronously once the location reported above is fetched.
        awaitUi { activity { it.fleetViewModel.uiState.value.mapSnapshot } != null }
        // Drains what the new snapshot posted, so the dialog's TextViews hold the updated status.
        shadowOf(Looper.getMainLooper()).idle()
        // Both counts are 1 because this fleet has one member and one reported car location.
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(text(R.string.fleet_map_status, 1, 1)))
        // Dismissing the dialog lets the Leave click reach the fleet page under it.
        ShadowDialog.getLatestDialog().dismiss()

        compose.onNodeWithText(text(R.string.fleet_leave)).performClick()
        awaitUi { ShadowToast.getTextOfLatestToast() == text(R.string.fleet_left) }
        // Leaving clears the fleet from state, not only from the screen.
        assertNull(fleet())
    }

    @Test
    fun anInvitationDeepLinkJoinsAfterConfirmationAndAnUnknownOneIsRefused() {
        boundCar()
        val otherCar = "CD34EF56AB12"
        val owner = relay("/api/v1/bind", JSONObject().put("car_device_id", otherCar).put("code", AirPushApiServer.issueBindCode(otherCar)).put("phone_name", "Lead car"))
        val created = relay("/api/v1/fleet/create", JSONObject().put("phone_id", owner.getString("phone_id")).put("token", owner.getString("token")).put("car_device_id", otherCar).put("name", "Convoy"))
        // The join token is the last path segment of the invite URL.
        val token = created.getJSONObject("fleet").getString("invite_url").substringAfterLast('/')

        // The relay never issued this token, so joining must fail with the invalid-invitation
        // toast and leave no fleet.
        openLink("airpush://fleet/NOSUCHTOKEN")
        compose.onNodeWithText(text(R.string.fleet_join_action)).performClick()
        awaitUi { ShadowToast.getTextOfLatestToast() == text(R.string.fleet_failure_invalid_invitation) }
        assertNull(fleet())

        openLink("airpush://fleet/$token")
        // The join title shows before anything is sent, so joining needs the explicit Join tap.
        compose.onNodeWithText(text(R.string.fleet_join_title)).assertExists()
        compose.onNodeWithText(text(R.string.fleet_join_action)).performClick()
        awaitUi { fleet()?.displayName == "Convoy" }
        // Checks member order as the state lists it: the lead phone first, this phone last and
        // marked as self.
        assertEquals(listOf(false, true), fleet()!!.members.map { it.isSelf })
    }

    private fun fleet() = activity { it.fleetViewModel.uiState.value.fleet }

    /**
     * The link arriving while the app runs. MainActivity keeps it as its intent; the launch intent
     * is put back afterwards, since ActivityScenario follows the activity by that intent.
     */
    private fun openLink(link: String) = activity {
        // The launch intent is saved first, because onNewIntent handling makes the link the
        // activity's intent.
        val launchIntent = it.intent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        it.intent = launchIntent
    }.also { compose.waitForIdle() }

    /**
     * nextStartedActivity takes the intent off the shadow's queue, so the condition keeps it in a
     * local; awaitUi itself returns nothing.
     */
    private fun awaitStartedActivity(): Intent {
        var intent: Intent? = null
        awaitUi { activity { shadowOf(it).nextStartedActivity }?.also { intent = it } != null }
        return intent!!
    }

    /**
     * Walks the view tree depth first and collects only TextView text, so a status inside nested
     * layouts is still found.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Signed in, the car connected through the app's device view model and bound on the Cloud page. */
    private fun boundCar(): StandInCar {
        // Location is granted here because the fleet page needs it before it loads.
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val car = startCar()
        connectSignedIn(car)
        bindThroughCloudScreen()
        return car
    }
}
