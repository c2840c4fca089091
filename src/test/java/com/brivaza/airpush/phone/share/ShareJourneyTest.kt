/*
 * Tests cloud binding and device sharing end to end on top of AppJourney. One test binds the
 * connected car from the Cloud page after the cloud consent. Another makes an invitation, has a
 * second phone accept it through a direct relay call, changes that guest's permissions and revokes
 * the share. Two more tests start the app from share deep links, one valid and one unknown. All of
 * them check results through the share view model's state, read via activity(), and through the
 * toasts shown.
 */
package com.brivaza.airpush.phone.share

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brivaza.airpush.feature.mine.ShareUiAction
import com.brivaza.airpush.R
import com.brivaza.airpush.phone.settings.SettingsRepository
import com.brivaza.airpush.feature.mine.MineDestination
import com.brivaza.airpush.phone.ui.AppJourney
import com.brivaza.airpush.phone.ui.MainActivity
import com.brivaza.airpush.stubs.api.AirPushApiServer
import com.brivaza.airpush.stubs.car.StandInCar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Jobs 29 and 30: cloud binding of the phone to the car, then device sharing (invite, accept by deep link, permissions, revoke, my shares). */
class ShareJourneyTest : AppJourney() {

    @Test
    fun cloudBindingAsksForCloudConsentThenBindsThroughTheCar() {
        val car = startCar()
        connectSignedIn(car)
        mine(MineDestination.CLOUD)
        compose.onNodeWithText(text(R.string.cloud_request_binding)).performClick()
        // The cloud-service disclosure comes first; agreeing is stored for later cloud actions.
        compose.onNodeWithText(text(R.string.privacy_cloud_agree)).performClick()
        // Binding goes through the car and may take longer than the default 10 s wait, hence 20 s.
        awaitUi(20_000L) { activity { it.shareViewModel.uiState.value.cloudBinding?.isBound == true } }

        // A fresh SettingsRepository reads the consent back, proving it was stored and not only
        // held in memory.
        assertTrue(SettingsRepository(context).hasCloudConsent())
        assertEquals(car.deviceId, activity { it.shareViewModel.uiState.value.cloudBinding?.deviceId })
        // Exactly one bind request reached the car, so the binding was not sent twice.
        assertEquals(1, car.messages("bind_req").size)
        compose.onNodeWithText(text(R.string.cloud_status_bound)).assertExists()
        compose.onNodeWithText(text(R.string.cloud_device_id, car.deviceId)).assertExists()
    }

    @Test
    fun theOwnerSharesTheCarChangesTheGuestsPermissionsAndRevokesIt() {
        val car = startCar()
        connectSignedIn(car)
        // The car must be bound before the device-share page can create an invitation.
        bindThroughCloudScreen()

        open(MineDestination.DEVICE_SHARE)
        compose.onNodeWithText(text(R.string.share_create_invitation)).performClick()
        // The invitation arrives asynchronously from the relay, so the URL is read only once it is
        // set.
        awaitUi { activity { it.shareViewModel.uiState.value.pendingInvitation } != null }
        val shareUrl = activity { it.shareViewModel.uiState.value.pendingInvitation!!.shareUrl }
        compose.onNodeWithText(text(R.string.ui_copy_link)).performClick()
        // Reads the first clip item the Copy action placed in the system clipboard.
        val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // endsWith allows other text before the URL in the copied clip.
        assertTrue(clip, clip.endsWith(shareUrl))

        // A second phone accepts the invitation at the relay.
        relay("/api/v1/bind/by-share", JSONObject().put("share_code", shareUrl.substringAfterLast('/')).put("phone_name", "Guest phone"))
        // Goes back to Me so the My Shares destination opens from that page, as open() expects.
        activity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        open(MineDestination.MY_SHARES)
        // The list is refetched after opening, so the test waits until a share that is not this
        // phone's appears.
        awaitUi { shares().any { !it.isSelf } }
        compose.onNodeWithText("Guest phone").assertExists()
        val guest = shares().first { !it.isSelf }

        // No screen sends UpdatePermissions: the view-model action the share list would send, from the running app.
        activity { it.shareViewModel.onAction(ShareUiAction.UpdatePermissions(guest.shareId, canViewLocation = false, canViewTrajectory = true)) }
        // Waits until the refreshed share shows location hidden and trajectory visible, proving
        // the update reached the relay and came back.
        awaitUi { shares().first { it.shareId == guest.shareId }.let { !it.canViewLocation && it.canViewTrajectory } }

        compose.onNodeWithText(text(R.string.share_revoke)).performClick()
        // Waits until the guest's share is gone from state, then checks the revoked toast.
        awaitUi { shares().none { it.shareId == guest.shareId } }
        assertEquals(text(R.string.share_revoked), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aShareDeepLinkIsAcceptedAfterConfirmationAndCloudConsent() {
        // This car never starts: the owner binds it and makes a share link only at the relay, so
        // the app sees it only through the share.
        val car = StandInCar(deviceId = "EF56AB12CD34")
        val owner = relay("/api/v1/bind", JSONObject().put("car_device_id", car.deviceId).put("code", AirPushApiServer.issueBindCode(car.deviceId)).put("phone_name", "Owner phone"))
        val link = relay("/api/v1/bound/share-link", JSONObject().put("phone_id", owner.getString("phone_id")).put("token", owner.getString("token")).put("car_device_id", car.deviceId))
        signedUp()
        // setClass sends the view intent straight to MainActivity, which opens signed in because
        // signedUp ran first.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("airpush://share/" + link.getString("share_code"))).setClass(context, MainActivity::class.java))
        awaitText(text(R.string.ui_share_invite_title))
        // Matching the text together with a click action picks the Accept button when the same
        // text may appear elsewhere.
        compose.onNode(hasText(text(R.string.ui_accept_invite)) and hasClickAction()).performClick()
        // The cloud disclosure appears only after the user confirms, because no consent was stored
        // yet.
        compose.onNodeWithText(text(R.string.privacy_cloud_agree)).performClick()

        awaitUi { ShadowToast.getTextOfLatestToast() == text(R.string.share_accept_success) }
        // The shared binding is saved: the next start shows this phone bound to the owner's car.
        scenario!!.close()
        // A new launch reads the binding back from storage, so a bound state here means it was
        // saved.
        launch()
        awaitUi { activity { it.shareViewModel.uiState.value.cloudBinding?.isBound == true } }
        assertEquals(car.deviceId, activity { it.shareViewModel.uiState.value.cloudBinding?.deviceId })
    }

    @Test
    fun anUnknownInvitationShowsItsMessage() {
        signedUp()
        // Consent is stored beforehand, so accepting sends the code at once with no disclosure
        // step.
        SettingsRepository(context).setCloudConsent()
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("airpush://share/NOSUCH")).setClass(context, MainActivity::class.java))
        awaitText(text(R.string.ui_share_invite_title))
        compose.onNode(hasText(text(R.string.ui_accept_invite)) and hasClickAction()).performClick()
        awaitUi { ShadowToast.getTextOfLatestToast() == text(R.string.share_failure_invalid_invitation) }
        // A failed accept must not leave this phone bound.
        assertFalse(activity { it.shareViewModel.uiState.value.cloudBinding?.isBound == true })
    }

    private fun shares() = activity { it.shareViewModel.uiState.value.shares }
}
