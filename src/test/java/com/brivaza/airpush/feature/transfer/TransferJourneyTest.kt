/*
 * Runs transfer journeys through MainActivity against a StandInCar and the stub API server. These
 * cover typed text sent directly or through the relay after a cloud binding, and picked files sent
 * over the classic link or refused when too large. They also cover the clipboard in both
 * directions, web links from the cast sheet, a file shared in from another app, and car offers
 * that are accepted, rejected in the app or rejected from a notification. PhoneDocuments plays the
 * system document provider: phoneFile writes bytes into the files dir and returns a content uri
 * that reports the file's name and size. Waits go through awaitUntil, and toasts are checked with
 * ShadowToast.
 */
package com.brivaza.airpush.feature.transfer

import android.Manifest
import com.brivaza.airpush.phone.ui.MainActivity
import com.brivaza.airpush.feature.device.R as DeviceR
import com.brivaza.airpush.devicelink.R as DeviceLinkR
import com.brivaza.airpush.devicelink.AirPushConnectionService
import androidx.lifecycle.Lifecycle
import android.app.NotificationManager
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.brivaza.airpush.core.model.ConnectionState
import com.brivaza.airpush.data.received.RoomReceivedFilesRepository
import com.brivaza.airpush.devicelink.AirPushDeviceLink
import com.brivaza.airpush.feature.device.DeviceUiAction
import com.brivaza.airpush.feature.cast.R as CastR
import com.brivaza.airpush.feature.home.R as HomeR
import com.brivaza.airpush.feature.mine.ShareUiAction
import com.brivaza.airpush.phone.R as PhoneR
import com.brivaza.airpush.phone.settings.SettingsRepository
import com.brivaza.airpush.phone.ui.AppJourney
import com.brivaza.airpush.stubs.api.AirPushApiServer
import com.brivaza.airpush.stubs.car.CarFile
import com.brivaza.airpush.stubs.car.StandInCar
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 17 to 21 from the app's start: files, text and links, the clipboard, received files. */
class TransferJourneyTest : AppJourney() {

    private fun openFileTransferSheet() {
        compose.onNodeWithText(text(HomeR.string.home_file_transfer)).performClick()
        // waitForIdle lets the sheet finish composing before its entries are looked up.
        compose.waitForIdle()
    }

    @Test
    fun textTypedInTheSendTextDialogReachesTheCar() {
        started()
        val car = connectedCar()
        openFileTransferSheet()
        compose.onNodeWithText(text(R.string.transfer_sheet_text)).performClick()
        // hasSetTextAction finds the dialog's editable field; onNode fails if more than one node
        // matches.
        compose.onNode(hasSetTextAction()).performTextInput("hello car")
        compose.onNodeWithText(text(R.string.transfer_common_send)).performClick()
        // Delivery to the car is asynchronous, so the test waits before comparing.
        awaitUntil { car.texts.isNotEmpty() }
        assertEquals(listOf("hello car"), car.texts)
        awaitToast(text(PhoneR.string.transfer_text_sent))
    }

    /** The phone is bound to the car through the relay (the cloud screen's action), then the user disconnects. */
    private fun boundThenDisconnected(car: StandInCar) {
        // Cloud consent is recorded before the binding request is made.
        SettingsRepository(context).setCloudConsent()
        activity { it.shareViewModel.onAction(ShareUiAction.RequestCloudBinding("Pixel")) }
        // Binding is given up to 20 seconds, and the null-safe check counts a missing binding as
        // not yet bound.
        awaitUntil(20_000L) { activity { it.shareViewModel.uiState.value.cloudBinding?.isBound } == true }
        activity { it.deviceViewModel.onAction(DeviceUiAction.DisconnectConfirmed) }
        // The test waits for the device link to leave Connected, so the next send cannot use the
        // direct link.
        awaitUntil { AirPushDeviceLink.connectionState.value !is ConnectionState.Connected }
        // What the car received so far is cleared, so later checks see only the relayed send.
        car.clearReceived()
    }

    @Test
    fun textGoesThroughTheRelayWhenTheCarLinkIsDown() {
        started()
        val car = connectedCar()
        boundThenDisconnected(car)
        openFileTransferSheet()
        compose.onNodeWithText(text(R.string.transfer_sheet_text)).performClick()
        compose.onNode(hasSetTextAction()).performTextInput("via the cloud")
        compose.onNodeWithText(text(R.string.transfer_common_send)).performClick()
        awaitToast(text(PhoneR.string.transfer_text_sent))
        // The stub server records pushes per device id, and single() requires exactly one push.
        val pushed = AirPushApiServer.pushedTo(car.deviceId).single()
        assertEquals("text" to "via the cloud", pushed["kind"] to pushed["content"])
        // Nothing arrived over the direct link.
        assertTrue(car.texts.isEmpty())
    }

    /**
     * showedToast looks through every toast shown so far, not only the latest one.
     */
    private fun awaitToast(message: String) = awaitUntil { ShadowToast.showedToast(message) }

    /** Opens the file transfer sheet's Files entry; the system document picker answers with [uri]. */
    private fun pickFile(uri: Uri) {
        openFileTransferSheet()
        compose.onNodeWithText(text(R.string.transfer_sheet_files)).performClick()
        activity {
            // nextStartedActivityForResult returns the picker request the sheet launched, and its
            // action must be open-document.
            val picker = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            // receiveResult hands the uri back as if the picker had returned it.
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    /** A file on the phone, as the system's document provider hands it to a picker or a sharing app. */
    private fun phoneFile(name: String, size: Int) = PhoneDocuments.file(context, name, size)

    /** Stands in for the phone's documents provider: a file of the app's files dir, with its name and size. */
    class PhoneDocuments : ContentProvider() {
        // A uri is resolved by its last path segment under the files dir, so it must name a file
        // written by the companion's file().
        private fun file(uri: Uri) = File(checkNotNull(context).filesDir, checkNotNull(uri.lastPathSegment))
        override fun onCreate() = true
        // The type depends on the extension alone: .mp4 is reported as video and anything else as
        // JPEG.
        override fun getType(uri: Uri) = if (uri.toString().endsWith(".mp4")) "video/mp4" else "image/jpeg"
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
        // The file is opened read-only, whatever mode is asked for.
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        // Writes are not supported: insert returns null, and delete and update report zero rows.
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            const val AUTHORITY = "com.android.providers.stand_in.documents"

            fun file(context: Context, name: String, size: Int): Pair<Uri, ByteArray> {
                // The bytes follow a fixed formula of their index, so a reordered or corrupted
                // transfer fails assertArrayEquals.
                val bytes = ByteArray(size) { (it * 31 + 7).toByte() }
                File(context.filesDir, name).writeBytes(bytes)
                // The provider is registered under AUTHORITY again on each call, so the returned
                // content uri resolves.
                Robolectric.setupContentProvider(PhoneDocuments::class.java, AUTHORITY)
                // It returns the uri together with the written bytes, so a test can compare them
                // with what the car receives.
                return Uri.parse("content://$AUTHORITY/$name") to bytes
            }
        }
    }

    @Test
    fun aPickedFileGoesToTheCarOverTheClassicLink() {
        started()
        val car = connectedCar()
        val (uri, bytes) = phoneFile("trip.jpg", 40_000)
        pickFile(uri)
        // The 40 000-byte transfer is given up to 25 seconds.
        awaitUntil(25_000L) { car.files.isNotEmpty() }
        val received = car.files.single()
        assertEquals("trip.jpg", received.name)
        // The car reports the file as having arrived over rfcomm.
        assertEquals("rfcomm", received.via)
        assertTrue(received.isIntact)
        assertArrayEquals(bytes, received.bytes)
        awaitToast(text(PhoneR.string.transfer_completed_send, "trip.jpg"))
    }

    @Test
    fun aFileTooLargeForTheClassicLinkTriesWifiWhichEndsInTlsRequired() {
        started()
        val car = connectedCar()
        // 2 * 1024 * 1024 + 1 is 2 097 153 bytes, one byte over 2 MiB.
        val (uri, _) = phoneFile("long.mp4", 2 * 1024 * 1024 + 1)
        pickFile(uri)
        // Past 2 MiB only the car's hotspot takes the file; its transfer check is a blanked literal.
        awaitUntil(40_000L) { ShadowToast.showedToast(text(PhoneR.string.transfer_tls_required)) }
        // The refused file never reaches the car.
        assertTrue(car.files.isEmpty())
    }

    @Test
    fun theClipboardGoesToTheCarAndComesBack() {
        started()
        val car = connectedCar()
        // checkNotNull makes a missing clipboard service fail here rather than at first use.
        val clipboard = checkNotNull(context.getSystemService(ClipboardManager::class.java))
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "from the phone"))
        // No screen control sends these two actions in this app; they are the view model's.
        activity { it.transferViewModel.onAction(TransferUiAction.SendPhoneClipboard) }
        awaitUntil { car.clipboard == "from the phone" }
        // Setting the car's clipboard and then requesting it checks the opposite direction.
        car.clipboard = "from the car"
        activity { it.transferViewModel.onAction(TransferUiAction.RequestAutoBoxClipboard) }
        awaitToast(text(PhoneR.string.privacy_clipboard_applied))
        // The first item of the phone's clipboard now holds the car's text.
        assertEquals("from the car", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun anOfferTheUserRejectsIsRejectedOnTheCar() {
        started()
        val car = connectedCar()
        // offerFiles returns the transfer id that offerState is later read by.
        val tid = car.offerFiles(CarFile("dashcam.jpg", "image/jpeg", ByteArray(10)))
        awaitText(text(PhoneR.string.privacy_file_receive_title))
        compose.onNodeWithText(text(PhoneR.string.privacy_reject)).performClick()
        // The test waits for the state to leave offered before asserting the exact result.
        awaitUntil { car.offerState(tid) != "offered" }
        assertEquals("rejected:user_rejected", car.offerState(tid))
        awaitToast(text(PhoneR.string.privacy_file_receive_rejected))
    }

    @Test
    fun anOfferedFileIsReceivedStoredListedOpenedAndDeleted() {
        started()
        val car = connectedCar()
        // Nearby Wi-Fi and fine location are granted before the offer arrives.
        grant(Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION)
        val bytes = ByteArray(5_000) { it.toByte() }
        val tid = car.offerFiles(CarFile("dashcam.jpg", "image/jpeg", bytes))
        awaitText(text(PhoneR.string.privacy_file_receive_agree))
        compose.onNodeWithText(text(PhoneR.string.privacy_file_receive_agree)).performClick()
        awaitUntil(30_000L) { car.offerState(tid)?.startsWith("done") == true }
        // The state is read once it starts with done, and it must then equal done:1/0 exactly.
        assertEquals("done:1/0", car.offerState(tid))
        openFileTransferSheet()
        compose.onNodeWithText(text(R.string.transfer_sheet_receive_records)).performClick()
        awaitText("dashcam.jpg")
        compose.onNodeWithText("dashcam.jpg").performClick()
        // peekNextStartedActivity leaves the intent queued, so nextStartedActivity below can still
        // read its data.
        awaitUntil { shadowOf(context).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        // The stored record is read straight from the Room repository, and single() requires
        // exactly one record.
        val record = runBlocking { RoomReceivedFilesRepository(context, Dispatchers.IO).observe().first().single() }
        // The view intent opens the record's own content uri.
        assertEquals(Uri.parse(record.contentUri), shadowOf(context).nextStartedActivity.data)
        compose.onNodeWithText("dashcam.jpg").performTouchInput { longClick() }
        compose.onNodeWithText(text(R.string.transfer_receive_records_delete)).performClick()
        // onLast picks the last node with the confirm text, because more than one node may show
        // it.
        compose.onAllNodesWithText(text(R.string.transfer_receive_records_delete_ok)).onLast().performClick()
        // The test polls the repository until it reports no records, showing the delete reached
        // storage.
        awaitUntil { runBlocking { RoomReceivedFilesRepository(context, Dispatchers.IO).observe().first().isEmpty() } }
        compose.onNodeWithText("dashcam.jpg").assertDoesNotExist()
    }

    @Test
    fun aWebLinkFromThePhoneCastSheetReachesTheCarAndABadOneShowsItsMessage() {
        started()
        val car = connectedCar()
        compose.onNodeWithText(text(HomeR.string.home_phone_cast)).performClick()
        compose.onNodeWithText(text(CastR.string.cast_sheet_online)).performClick()
        // Plain words with no link come first, to trigger the invalid-link toast.
        compose.onNode(hasSetTextAction()).performTextInput("not a link")
        compose.onNodeWithText(text(R.string.transfer_common_send)).performClick()
        awaitToast(text(PhoneR.string.ui_web_link_invalid))
        compose.onNode(hasSetTextAction()).performTextClearance()
        // The second input has a host and path but no scheme.
        compose.onNode(hasSetTextAction()).performTextInput("example.com/road")
        compose.onNodeWithText(text(R.string.transfer_common_send)).performClick()
        awaitUntil { car.webLinks.isNotEmpty() }
        val link = car.webLinks.single()
        assertEquals("https://example.com/road", link.optString("url"))
        // The car receives the url with https added and the httpsInferred flag set.
        assertTrue(link.optBoolean("httpsInferred"))
        awaitToast(text(PhoneR.string.ui_web_link_sent))
    }

    @Test
    fun aFileSharedFromAnotherAppGoesToTheCarChosenInThePicker() {
        signedUp()
        val car = startCar()
        // The Bluetooth permissions are granted up front, because this test starts a car without
        // connecting it.
        grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val (uri, bytes) = phoneFile("shared.jpg", 30_000)
        // Another app's share sheet opens the app with the file.
        launch(Intent(Intent.ACTION_SEND).setClass(context, MainActivity::class.java).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri))
        // This dismisses the launch prompt with its later button before navigating.
        compose.onNodeWithText(text(PhoneR.string.privacy_later)).performClick()
        // The file waits for the car the user picks from the paired devices.
        compose.onNodeWithText(text(HomeR.string.home_bluetooth)).performClick()
        compose.onNodeWithText(text(DeviceR.string.device_paired_devices)).performClick()
        awaitText("AutoBox", substring = true)
        // The car's entry in the paired list is matched by substring.
        compose.onNodeWithText("AutoBox", substring = true).performClick()
        // The file is sent only after the car is chosen, so the test waits up to 25 seconds for it
        // to arrive.
        awaitUntil(25_000L) { car.files.isNotEmpty() }
        val received = car.files.single()
        assertEquals("shared.jpg", received.name)
        assertArrayEquals(bytes, received.bytes)
    }

    @Test
    fun anOfferWhileTheAppIsInTheBackgroundIsNotifiedAndRejectedFromTheNotification() {
        started()
        val car = connectedCar()
        // The system runs the connection service the app started for the connected car.
        val request = generateSequence { shadowOf(context).nextStartedService }.last()
        // The service is built from that intent, created, and then given a start command with
        // flags 0 and start id 1.
        val service = Robolectric.buildService(AirPushConnectionService::class.java, request).create().startCommand(0, 1).get()
        // The test waits until the service has posted its foreground notification.
        awaitUntil { shadowOf(service).lastForegroundNotification != null }
        // Moving the activity back to CREATED takes the app out of the foreground.
        checkNotNull(scenario).moveToState(Lifecycle.State.CREATED)
        // The app tells the service it left the foreground from its own dispatcher.
        awaitUntil { !AirPushConnectionService.isAppInForeground }
        val tid = car.offerFiles(CarFile("dashcam.jpg", "image/jpeg", ByteArray(10)))
        val title = text(DeviceLinkR.string.device_link_incoming_title)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // The offer shows as a notification whose title is the incoming-transfer text.
        awaitUntil { notifications.allNotifications.any { shadowOf(it).contentTitle == title } }
        // The notification's reject action is found by its title, and its PendingIntent is sent.
        notifications.allNotifications.single { shadowOf(it).contentTitle == title }.actions
            .single { it.title == text(DeviceLinkR.string.device_link_incoming_reject) }.actionIntent.send()
        // The system hands the notification's reject intent to the running service.
        service.onStartCommand(generateSequence { shadowOf(context).nextStartedService }.last(), 0, 2)
        awaitUntil { car.offerState(tid) != "offered" }
        assertEquals("rejected:user_rejected", car.offerState(tid))
    }
}
