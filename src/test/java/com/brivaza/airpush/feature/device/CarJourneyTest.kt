/*
 * Runs the car-link journeys from the app's start against a StandInCar: Bluetooth pairing with a
 * code, a link kept and restored by the foreground service, device history, the device information
 * and settings pages, disconnecting, GPS sharing and the Wi-Fi hotspot link. Shared helpers build
 * the steps. pairFromHome leads up to the code prompt, connected confirms the pairing,
 * runConnectionService runs the service start that Robolectric only records, and openDevicePage
 * opens a row of the device tab. Each test then follows the UI and checks both the screen and the
 * state and messages the car recorded.
 */
package com.brivaza.airpush.feature.device

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.brivaza.airpush.core.model.DeviceSettingCommand
import com.brivaza.airpush.devicelink.AirPushConnectionService
import com.brivaza.airpush.feature.home.R as HomeR
import com.brivaza.airpush.feature.mine.R as MineR
import com.brivaza.airpush.feature.mine.ShareUiAction
import com.brivaza.airpush.phone.R as PhoneR
import com.brivaza.airpush.phone.settings.SettingsRepository
import com.brivaza.airpush.phone.ui.AppJourney
import com.brivaza.airpush.stubs.car.CarWifiNetwork
import com.brivaza.airpush.stubs.car.StandInCar
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The car-link jobs from the app's start: Bluetooth pairing, the device pages and settings, disconnect. */
class CarJourneyTest : AppJourney() {
    /**
     * Any number of nodes may contain the text, and the method returns a Boolean without failing,
     * so it can be polled inside awaitUntil.
     */
    private fun shows(value: String) = compose.onAllNodesWithText(value, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * onNodeWithText needs exactly one match, so this helper suits only unique texts; the tests
     * index into onAllNodesWithText where a text repeats.
     */
    private fun click(value: String) = compose.onNodeWithText(value).performClick()

    /** Signed in, on home: Bluetooth, the car in the picker, the pairing code the car shows. */
    private fun pairFromHome(car: StandInCar = startCar()): StandInCar {
        // Both Bluetooth permissions are granted before the app starts, so scanning and connecting
        // do not stop at a permission prompt.
        grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // With auto-confirm off, the car holds the pairing open until the test calls
        // confirmPairing or rejectPairing.
        car.autoConfirmPairing = false
        started()
        click(text(HomeR.string.home_bluetooth))
        awaitUntil { shows(car.name) }
        // The car's name can appear in more than one node, so the first match is clicked.
        compose.onAllNodesWithText(car.name, substring = true)[0].performClick()
        // The prompt is formatted with the code the car generated, which proves the phone shows
        // the car's own code. The null check before && keeps the !! from running on a missing
        // code.
        awaitUntil { car.pairingCode != null && shows(text(PhoneR.string.control_auth_message, car.pairingCode!!)) }
        return car
    }

    /**
     * Pairing is confirmed and the test waits for the connected text, so callers start with a live
     * link.
     */
    private fun connected(): StandInCar = pairFromHome().also { car ->
        car.confirmPairing()
        awaitUntil { shows(text(R.string.device_connected)) }
    }

    /** Robolectric only records the service start the app asks for; this runs it from that intent. */
    private fun runConnectionService(): AirPushConnectionService {
        // nextStartedService removes the recorded start, so a second call without a new start
        // would find nothing.
        val intent = shadowOf(context).nextStartedService
        assertEquals(AirPushConnectionService::class.java.name, intent.component?.className)
        // create() and then startCommand(0, 1) run the service the way the system would for this
        // intent. get() returns the live service.
        val service = Robolectric.buildService(AirPushConnectionService::class.java, intent).create().startCommand(0, 1).get()
        // The service is ready only after it has posted its foreground notification.
        awaitUntil { shadowOf(service).lastForegroundNotification != null }
        return service
    }

    private fun openDevicePage(title: Int) {
        // The device tab is opened first; the row is clicked only once its text shows.
        click(text(PhoneR.string.airpush_tab_device))
        awaitUntil { shows(text(title)) }
        click(text(title))
        // waitForIdle lets the opened page compose before the caller looks for its content.
        compose.waitForIdle()
    }

    @Test
    fun scanPairWithTheCodeAndKeepTheLinkInTheForegroundService() {
        val car = pairFromHome()
        car.confirmPairing()
        awaitUntil { shows(text(R.string.device_connected)) }
        // The name is the one the car reported over the encrypted session.
        compose.onNodeWithText(car.name).assertExists()
        // peekNextStartedService leaves the recorded start in place, so runConnectionService on
        // the next line can still take the same intent.
        assertEquals(car.address, shadowOf(context).peekNextStartedService().getStringExtra(AirPushConnectionService.EXTRA_TARGET_ADDRESS))
        runConnectionService()
    }

    @Test
    fun aRefusedPairingShowsItsMessageAndStaysDisconnected() {
        val car = pairFromHome()
        car.rejectPairing()
        // A refused pairing ends with the failure text, never the connected one, and the car stays
        // unpaired.
        awaitUntil { shows(text(HomeR.string.home_connection_failed)) }
        assertFalse(shows(text(R.string.device_connected)))
        assertFalse(car.isPaired)
    }

    @Test
    fun aDroppedLinkIsRestoredByTheServiceWithoutAnotherCode() {
        val car = connected()
        runConnectionService()
        car.disconnect()
        // The failure shows first, then the link comes back through the service started above.
        awaitUntil { shows(text(HomeR.string.home_connection_failed)) }
        awaitUntil { shows(text(R.string.device_connected)) }
        // The car trusted the phone from the first pairing: no second code prompt.
        assertFalse(shows(text(PhoneR.string.control_auth_title)))
        // The car still counts the phone as paired after the drop.
        assertTrue(car.isPaired)
    }

    @Test
    fun withBluetoothOffTheAppAsksToTurnItOnAndADeclineShowsWhy() {
        // Bluetooth is off before the app starts, so the picker's scan has to ask the system to
        // turn it on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        started()
        click(text(HomeR.string.home_bluetooth))
        // The picker opens and its scan asks the system to turn Bluetooth on.
        awaitUntil { shows(text(R.string.device_switch_title)) }
        // The test waits until the enable request has been recorded before answering it.
        awaitUntil { activity { shadowOf(it).peekNextStartedActivityForResult() } != null }
        activity {
            val request = shadowOf(it).nextStartedActivityForResult
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
            // RESULT_CANCELED with no data stands for the user declining the request.
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        }
        awaitUntil { shows(text(R.string.device_bluetooth_permission_denied)) }
    }

    @Test
    fun deviceHistoryKeepsTheCarUntilThePrivacyCentreClearsIt() {
        val car = connected()
        // The lambda reads the view model's state on every call, so each check sees the current
        // history.
        val history = { activity { it.deviceViewModel.uiState.value.deviceHistory } }
        // After pairing, the history holds exactly this one car.
        awaitUntil { history().map { it.deviceId } == listOf(car.deviceId) }
        click(text(PhoneR.string.airpush_tab_mine))
        awaitUntil { shows(text(MineR.string.mine_privacy)) }
        // The section title and the row both read "Privacy"; the row is the second.
        compose.onAllNodesWithText(text(MineR.string.mine_privacy))[1].performClick()
        awaitUntil { shows(text(PhoneR.string.privacy_clear_records_entry)) }
        click(text(PhoneR.string.privacy_clear_records_entry))
        awaitUntil { shows(text(PhoneR.string.privacy_clear_records_message)) }
        click(text(PhoneR.string.ui_clear))
        // The clear is confirmed only by a toast, which is polled by its text.
        awaitUntil { ShadowToast.getTextOfLatestToast() == text(PhoneR.string.privacy_clear_records_done) }
        // The same view model now reports an empty history.
        assertEquals(emptyList<Any>(), history())
    }

    @Test
    fun deviceInformationShowsWhatTheCarReports() {
        val car = connected()
        openDevicePage(R.string.device_information)
        awaitUntil { shows("8 x Cortex-A55") }
        compose.onNodeWithText("Android 12").assertExists()
        compose.onNodeWithText(car.deviceId).assertExists()
        // The page asks the car again on entry (its reply may come after the cached summary shows).
        awaitUntil { car.messages("dev_info", sealed = true).size >= 2 }
    }

    @Test
    fun settingsRenameTheCarAndJoinItToAWifiNetwork() {
        val car = connected()
        // The network is added before the settings page opens. The car accepts only "garage-pass"
        // for it.
        car.wifiNetworks += CarWifiNetwork("Garage", -50, isProtected = true, isSaved = false, password = "garage-pass")
        openDevicePage(R.string.device_settings)
        click(text(R.string.device_settings_modify_name))
        // onNode needs exactly one node with a text-input action, so the rename dialog must be the
        // only editable field on screen.
        compose.onNode(hasSetTextAction()).performTextReplacement("Family Car")
        click(text(R.string.device_settings_save))
        awaitUntil { shows(text(R.string.device_settings_name_success)) }
        // The rename is checked on the car's own state, not just the success text.
        assertEquals("Family Car", car.name)

        // The car's Wi-Fi list, the network picked and its password sent.
        fun joinGarage(password: String) {
            // The Wi-Fi list is opened again on every attempt, so the helper also works after a
            // failed join.
            click(text(R.string.device_settings_connect_wifi))
            awaitUntil { shows("Garage") }
            click("Garage")
            compose.onNode(hasSetTextAction()).performTextInput(password)
            click(text(R.string.device_settings_connect))
        }
        // A wrong password: the car answers ok false and the page says so.
        joinGarage("wrong")
        awaitUntil { shows(text(R.string.device_settings_wifi_failure)) }
        joinGarage("garage-pass")
        awaitUntil { shows(text(R.string.device_settings_wifi_success)) }
        // Only the second, correct password leaves the car joined to Garage.
        assertEquals("Garage", car.connectedWifi)
    }

    @Test
    fun languageAndWebCastSettingsReachTheCar() {
        val car = connected()
        openDevicePage(R.string.device_settings)
        // No page of the app offers these two settings: they go through the settings view model
        // the device settings page uses.
        val settings = activity { ViewModelProvider(it)[DeviceSettingsViewModel::class.java] }
        settings.onAction(DeviceSettingsUiAction.Execute(DeviceSettingCommand.SetLocale("de-DE")))
        settings.onAction(DeviceSettingsUiAction.Execute(DeviceSettingCommand.SetWebCast(true)))
        // Both commands must land on the car before the checks run.
        awaitUntil { car.locale == "de-DE" && car.webCastOn }
        assertEquals("de-DE", car.await("locale_set").getString("tag"))
        // isSending is back to false once both commands have finished.
        assertEquals(false, settings.uiState.value.isSending)
    }

    @Test
    fun wallpaperGoesThroughTheRelayToTheCar() {
        val car = connected()
        // The relay upload needs the phone bound to the car in the cloud: the cloud page's consent and
        // binding request (that page's own job), given here directly.
        SettingsRepository(context).setCloudConsent(true)
        activity { it.shareViewModel.onAction(ShareUiAction.RequestCloudBinding("Pixel")) }
        awaitUntil { activity { it.shareViewModel.uiState.value.cloudBinding?.isBound == true } }
        // The bytes are written to a real file, so the picker can answer with a file uri the app
        // can read.
        val picture = File(context.cacheDir, "wallpaper.png").apply { writeBytes(PNG) }
        openDevicePage(R.string.device_settings)
        click(text(R.string.device_settings_wallpaper))
        // Confirming starts the photo picker that the block below answers.
        click(text(R.string.device_settings_confirm))
        // The system photo picker answers with the picture.
        activity {
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        }
        awaitUntil { shows(text(R.string.device_settings_wallpaper_success)) }
        assertTrue(car.wallpaper!!.isNotEmpty())
        // The car received a download URL on the relay server, not the picture bytes, which shows
        // the upload went through the relay. The bytes it stored must not be empty.
        assertTrue(car.messages("wallpaper_set").single().getString("url").startsWith("https://relay.example/"))
    }

    @Test
    fun firmwareCheckShowsTheUpdateAndOpensItOnTheCar() {
        val car = connected()
        // The update is set on the car after the link is up and before the check asks for it.
        car.firmwareUpdate = "AB-2.5.0"
        openDevicePage(R.string.device_settings)
        click(text(R.string.device_settings_firmware_update))
        awaitUntil { shows(text(R.string.device_firmware_update_available)) }
        // The car's current firmware is shown next to the available update.
        compose.onNodeWithText(car.firmware).assertExists()
        click(text(R.string.device_firmware_open_update))
        awaitUntil { shows(text(R.string.device_firmware_opened)) }
        // Opening the update sends exactly one sealed fota_open.
        assertEquals(1, car.messages("fota_open", sealed = true).size)
    }

    @Test
    fun theCarLogArrivesThroughTheRelayAndFeedbackIsSent() {
        val car = connected()
        // The log has two lines; the test waits for the second one to show.
        car.logText = "stand-in car log\nwifi up\n"
        openDevicePage(R.string.device_settings)
        click(text(R.string.device_settings_feedback_log))
        // This marks the log option, found by its content description, before the request is
        // confirmed.
        compose.onNodeWithContentDescription(text(R.string.device_feedback_log_label)).performClick()
        click(text(R.string.device_settings_confirm))
        awaitUntil { shows("wifi up") }
        // The log was requested from the car exactly once.
        assertEquals(1, car.messages("log_fetch", sealed = true).size)
        compose.onNode(hasSetTextAction()).performTextInput("The screen stays black")
        click(text(R.string.device_feedback_submit))
        awaitUntil { shows(text(R.string.device_feedback_submitted)) }
    }

    @Test
    fun disconnectFromTheDevicePageAndTheMoreFeaturesDialog() {
        val car = connected()
        click(text(PhoneR.string.airpush_tab_device))
        awaitUntil { shows(text(R.string.device_disconnect)) }
        click(text(R.string.device_disconnect))
        // The sheet's Bluetooth row: its action reads "Disconnect" too, below the menu row and the title.
        compose.onAllNodesWithText(text(R.string.device_disconnect)).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        awaitUntil { shows(text(R.string.disconnect_confirm_title)) }
        // The confirm button shares its text with another node on screen, so the last match is
        // clicked, as with the sheet's row above.
        compose.onAllNodesWithText(text(R.string.disconnect_confirm_action)).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        // Disconnecting unpairs the car as well as changing the shown status.
        awaitUntil { !car.isPaired && shows(text(R.string.device_disconnected)) }

        click(text(PhoneR.string.airpush_tab_mine))
        awaitUntil { shows(text(MineR.string.mine_more_subtitle)) }
        click(text(MineR.string.mine_more_subtitle))
        awaitUntil { shows(text(MineR.string.mine_more_dialog_title)) }
        click(text(MineR.string.mine_more_dialog_confirm))
        // The confirm button closes the dialog.
        awaitUntil { !shows(text(MineR.string.mine_more_dialog_title)) }
    }

    @Test
    fun gpsSharingStreamsThePhonesFixesToTheCarUntilTurnedOff() {
        val car = connected()
        // Streaming waits for the foreground service to take the location type.
        runConnectionService()
        // Both location permissions are granted before the switch is pressed.
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // substring is used because the control's text holds more than this label.
        compose.onNodeWithText(text(HomeR.string.home_gps_navigation), substring = true).performClick()
        awaitUntil { shows(text(HomeR.string.home_gps_status_waiting_location)) }
        val locations = context.getSystemService(LocationManager::class.java)
        // The fix is simulated only once the app has registered for GPS updates; a fix sent
        // earlier would reach no listener.
        awaitUntil { shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty() }
        // The fix carries fresh wall-clock and elapsed-realtime timestamps.
        shadowOf(locations).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 31.2
                longitude = 121.4
                accuracy = 5f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
        awaitUntil { shows(text(HomeR.string.home_gps_status_streaming)) }
        // Exactly one frame was sent for the one fix.
        val frame = car.gpsFrames.single()
        // A delta of 0.0 requires the coordinates to reach the car exactly, 31.2 and 121.4.
        assertEquals(31.2, frame.getDouble("lat"), 0.0)
        assertEquals(121.4, frame.getDouble("lng"), 0.0)
        // The switch takes presses half a second apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        compose.onNodeWithText(text(HomeR.string.home_gps_navigation), substring = true).performClick()
        // The stop must carry the same share_id as the frame, which ties it to the session that
        // was streaming.
        awaitUntil { car.messages("gps_stop").any { it.getLong("share_id") == frame.getLong("share_id") } }
    }

    @Test
    fun theWifiLinkJoinsTheCarsHotspot() {
        val car = connected()
        // Joining the hotspot runs with this permission granted.
        grant(Manifest.permission.NEARBY_WIFI_DEVICES)
        click(text(HomeR.string.home_wifi))
        awaitUntil { shows(text(HomeR.string.home_wifi_connected_status)) }
        // The hotspot's name and key came over the paired link.
        assertEquals(1, car.messages("hotspot_get", sealed = true).size)
        // The device tab's connection method sheet shows the link joined after the tabs were built.
        openDevicePage(R.string.device_connection_method)
        // The sheet is taken as open once its title text shows in two nodes.
        awaitUntil { compose.onAllNodesWithText(text(R.string.connection_method_title)).fetchSemanticsNodes().size == 2 }
        // With the link already joined, the sheet offers no connect action.
        assertTrue(compose.onAllNodesWithText(text(R.string.connection_method_connect)).fetchSemanticsNodes().isEmpty())
    }

    /**
     * Holds the picture bytes the wallpaper test writes to a file for the picker.
     */
    private companion object {
        /** A 1x1 PNG. */
        val PNG = byteArrayOf(
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 1, 0, 0, 0, 1, 8, 6, 0, 0, 0, 31, 21, -60,
            -119, 0, 0, 0, 13, 73, 68, 65, 84, 120, -38, 99, -8, -49, -64, -16, 31, 0, 5, 0, 1, -1, -119, -103, 61, 29, 0, 0,
            0, 0, 73, 69, 78, 68, -82, 66, 96, -126,
        )
    }
}
