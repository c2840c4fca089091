package com.brivaza.airpush.feature.transfer

import android.Manifest
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import com.brivaza.airpush.core.model.ConnectionState
import com.brivaza.airpush.core.model.LinkTransport
import com.brivaza.airpush.devicelink.AirPushDeviceLink
import com.brivaza.airpush.feature.device.DeviceUiAction
import com.brivaza.airpush.feature.home.R as HomeR
import com.brivaza.airpush.phone.R as PhoneR
import com.brivaza.airpush.phone.ui.AppJourney
import com.brivaza.airpush.stubs.car.StandInCar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Jobs 17 to 21 from the app's start: files, text and links, the clipboard, received files. */
class TransferJourneyTest : AppJourney() {

    /** Connects to the stand-in car through the device view model, as the device picker does. */
    private fun connectedCar(transport: LinkTransport = LinkTransport.BLUETOOTH_CLASSIC): StandInCar {
        val car = startCar()
        grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val target = AirPushDeviceLink.pairedClassicDevices(context).getOrThrow().single().copy(transport = transport)
        activity { it.deviceViewModel.onAction(DeviceUiAction.ConnectRequested(target)) }
        awaitUntil(25_000L) { AirPushDeviceLink.connectionState.value is ConnectionState.Connected }
        return car
    }

    /** Signed in, launched from the launcher, past the first-run privacy summary. */
    private fun started() {
        signedUp()
        launch()
        compose.onNodeWithText(text(PhoneR.string.privacy_first_enter)).performClick()
    }

    private fun openFileTransferSheet() {
        compose.onNodeWithText(text(HomeR.string.home_file_transfer)).performClick()
        compose.waitForIdle()
    }

    @Test
    fun textTypedInTheSendTextDialogReachesTheCar() {
        started()
        val car = connectedCar()
        openFileTransferSheet()
        compose.onNodeWithText(text(R.string.transfer_sheet_text)).performClick()
        compose.onNode(hasSetTextAction()).performTextInput("hello car")
        compose.onNodeWithText(text(R.string.transfer_common_send)).performClick()
        awaitUntil { car.texts.isNotEmpty() }
        assertEquals(listOf("hello car"), car.texts)
        awaitUntil { ShadowToast.getTextOfLatestToast() == text(PhoneR.string.transfer_text_sent) }
    }
}
