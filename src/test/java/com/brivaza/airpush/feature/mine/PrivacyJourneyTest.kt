/*
 * Drives the privacy centre through the running app under Robolectric, using the AppJourney
 * helpers for starting, granting permissions, reaching the activity and polling with awaitUi.
 * openPrivacyCentre starts the app signed in and can first run a Bluetooth scan so a consent is
 * stored. It then taps the Me tab, matched by its label together with the Tab role, and then the
 * privacy entry. One test reads the third-party document and the app-permissions rows against
 * granted and denied permissions. The other checks that revoking, when no system permissions are
 * left, clears the stored consent and ends the in-progress flag.
 */
package com.brivaza.airpush.feature.mine

import android.Manifest
import android.provider.Settings
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brivaza.airpush.R
import com.brivaza.airpush.core.model.SensitiveCapability
import com.brivaza.airpush.feature.device.DeviceUiAction
import com.brivaza.airpush.phone.ui.AppJourney
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 33: the privacy centre from the Me tab: documents, the app-permissions page, revoking consents. */
class PrivacyJourneyTest : AppJourney() {

    @Test
    fun documentsAndTheAppPermissionsPageShowWhatTheAppHolds() {
        // Granting only the two Bluetooth permissions makes the permissions page show Bluetooth as
        // granted while location stays denied.
        grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        openPrivacyCentre()
        compose.onNodeWithText(text(R.string.privacy_center_third_party)).performClick()
        compose.onNodeWithText("We do not sell your data", substring = true).assertExists()
        // Going back returns from the document to the centre's list, so the app-permissions entry
        // can be clicked next.
        activity { it.onBackPressedDispatcher.onBackPressed() }

        compose.onNodeWithText(text(R.string.privacy_center_app_permissions)).performClick()
        // Bluetooth is granted, location is not; each row says so and opens the system settings.
        awaitUi { compose.onAllNodes(hasText(text(R.string.privacy_perm_bluetooth_title)) and hasText(text(R.string.privacy_perm_status_granted))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(text(R.string.privacy_perm_location_title)) and hasText(text(R.string.privacy_perm_status_denied))).performClick()
        // Only the action of the next started activity is compared; its data is not checked.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, activity { shadowOf(it).nextStartedActivity }.action)
    }

    @Test
    fun revokingWithoutGrantedPermissionsClearsEveryConsentAndSaysSo() {
        openPrivacyCentre(consentBluetooth = true)
        // The consent stays stored while the system permissions are taken back.
        shadowOf(context).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // This checks the precondition: consent is still stored after the permissions are denied,
        // so the revoke has something to clear.
        assertTrue(gate(SensitiveCapability.BLUETOOTH_CONNECTION).hasFeatureConsent)

        // hasClickAction narrows the match to the clickable revoke entry.
        compose.onNode(hasText(text(R.string.privacy_revoke_entry)) and hasClickAction()).performClick()
        awaitUi { ShadowToast.getTextOfLatestToast() == text(R.string.privacy_revoke_no_permissions) }
        assertFalse(gate(SensitiveCapability.BLUETOOTH_CONNECTION).hasFeatureConsent)
        // isRevokingConsents back at false shows the revoke finished and was not left pending.
        assertFalse(activity { it.privacyViewModel.uiState.value.isRevokingConsents })
    }

    /**
     * getValue throws when the gates map has no entry for the capability, so a missing gate fails
     * the test instead of yielding null.
     */
    private fun gate(capability: SensitiveCapability) =
        activity { it.privacyViewModel.uiState.value.settings.privacySettings.gates.getValue(capability) }

    /** Signed in, first-run summary put off; a scan asks for Bluetooth and so records its consent. */
    private fun openPrivacyCentre(consentBluetooth: Boolean = false) {
        started()
        if (consentBluetooth) {
            grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            // The scan runs for 1000 ms with null as the second argument, and it is what records
            // the consent; awaitUi waits for the gate to flip.
            activity { it.deviceViewModel.onAction(DeviceUiAction.ScanNearby(1_000L, null)) }
            awaitUi { gate(SensitiveCapability.BLUETOOTH_CONNECTION).hasFeatureConsent }
        }
        // The Role.Tab matcher tells the tab apart from any other node that shows the same label.
        compose.onNode(hasText(text(R.string.airpush_tab_mine)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        compose.onNode(hasText(text(R.string.mine_privacy)) and hasClickAction()).performClick()
        // The helper fails at this point if navigation did not reach the centre.
        compose.onNodeWithText(text(R.string.privacy_center_title)).assertExists()
    }

}
