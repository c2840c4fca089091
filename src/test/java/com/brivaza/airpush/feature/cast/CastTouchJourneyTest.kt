/*
 * Runs three end-to-end journeys from the app's start against a StandInCar: casting a picked
 * video, sending touchpad swipes, and sending handwriting over the direct link and, when the link
 * is down, through the relay. Each test starts the app, connects the car, and drives the Compose
 * UI or the view model behind a control. It then polls until the car's recorded messages, or the
 * API server stub's pushes for that car, show the expected result. castCommands reduces the car's
 * messages to their "t" types that start with "cast_", so the tests can compare command sequences.
 */
package com.brivaza.airpush.feature.cast

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.brivaza.airpush.core.model.CastPhase
import com.brivaza.airpush.core.model.ConnectionState
import com.brivaza.airpush.devicelink.AirPushDeviceLink
import com.brivaza.airpush.feature.device.DeviceUiAction
import com.brivaza.airpush.feature.home.R as HomeR
import com.brivaza.airpush.feature.mine.ShareUiAction
import com.brivaza.airpush.feature.touch.R as TouchR
import com.brivaza.airpush.feature.transfer.R as TransferR
import com.brivaza.airpush.feature.transfer.TransferJourneyTest.PhoneDocuments
import com.brivaza.airpush.phone.settings.SettingsRepository
import com.brivaza.airpush.phone.ui.AppJourney
import com.brivaza.airpush.stubs.api.AirPushApiServer
import com.brivaza.airpush.stubs.car.StandInCar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 22 to 24 from the app's start: casting phone media, the touchpad and handwriting. */
class CastTouchJourneyTest : AppJourney() {

    /** The cast commands the car's renderer received (load, play, pause, seek, stop). */
    private fun castCommands(car: StandInCar) = car.messages.map { it.optString("t") }.filter { it.startsWith("cast_") }

    @Test
    fun aPickedVideoIsCastAndFollowsPlayPauseSeekAndStop() {
        started()
        val car = connectedCar()
        // Casting runs with these two permissions already granted, so no permission prompt comes
        // between the clicks below.
        grant(Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION)
        // A 64 000-byte document named trip.mp4 is created; only its uri is used, as the picker's
        // answer.
        val (uri, _) = PhoneDocuments.file(context, "trip.mp4", 64_000)
        compose.onNodeWithText(text(HomeR.string.home_phone_cast)).performClick()
        compose.onNodeWithText(text(R.string.cast_sheet_video)).performClick()
        // The system photo picker answers with the chosen video.
        activity {
            // Taking the recorded picker request lets the reply below go to the same intent the
            // app started for its result.
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // The first load gets a longer wait, 40 s, than the later steps.
        awaitUntil(40_000L) { "cast_load" in castCommands(car) }
        // The load title is the uri's last path segment, whatever follows the final slash, not the
        // name "trip.mp4".
        assertEquals(uri.toString().substringAfterLast('/'), car.messages("cast_load").single().optString("title"))
        // The test waits until the view model sees PLAYING, so that the pause control exists and
        // the pause is the next command.
        awaitUntil { activity { it.castViewModel.uiState.value.snapshot.phase } == CastPhase.PLAYING }
        compose.onNodeWithContentDescription(text(R.string.cast_pause)).performClick()
        awaitUntil { "cast_pause" in castCommands(car) }
        // The playback sheet's slider sends this action.
        activity { it.castViewModel.onAction(CastUiAction.Seek(42_000L)) }
        // The seek goes through the view model, so the test waits for the car to record it.
        awaitUntil { car.messages("cast_seek").isNotEmpty() }
        // The position reaches the car unchanged in milliseconds: 42 000 sent, 42 000 received.
        assertEquals(42_000L, car.messages("cast_seek").single().optLong("positionMs"))
        // Stop is a control on the playback sheet, so the sheet must be open before the click.
        activity { it.castViewModel.onAction(CastUiAction.OpenPlaybackSheet) }
        compose.onNodeWithText(text(R.string.cast_stop)).performClick()
        awaitUntil { "cast_stop" in castCommands(car) }
        // distinct() folds repeated commands, so the check covers the order in which each command
        // type first arrived, not the number of times each was sent.
        assertEquals(listOf("cast_load", "cast_play", "cast_pause", "cast_seek", "cast_stop"), castCommands(car).distinct())
    }

    @Test
    fun aSwipeOnTheTouchpadReachesTheCar() {
        started()
        val car = connectedCar()
        compose.onNodeWithText(text(HomeR.string.home_touch_pad)).performClick()
        compose.onNodeWithText(text(TouchR.string.touch_area)).performTouchInput {
            // The swipe runs from 40 px left of the area's centre to 60 px right and 30 px down,
            // so it has a horizontal and a vertical component.
            swipe(Offset(centerX - 40f, centerY), Offset(centerX + 60f, centerY + 30f))
        }
        awaitUntil { car.gestures.isNotEmpty() }
        // At least one gesture must be a move, whatever start or end events come with it.
        assertTrue(car.gestures.any { it.optString("t").endsWith("move") })
    }

    /** Opens handwriting from the file transfer sheet, draws one stroke on the pad and sends it. */
    private fun drawAndSendHandwriting() {
        compose.onNodeWithText(text(HomeR.string.home_file_transfer)).performClick()
        compose.onNodeWithText(text(TransferR.string.transfer_sheet_handwriting)).performClick()
        compose.onNodeWithText(text(TransferR.string.transfer_handwriting_title)).performTouchInput {
            // The stroke is drawn relative to the handwriting title node's centre, 150 px to 200
            // px below it.
            swipe(Offset(centerX, centerY + 150f), Offset(centerX + 80f, centerY + 200f))
        }
        compose.onNodeWithText(text(TransferR.string.transfer_common_send)).performClick()
    }

    @Test
    fun handwritingDrawnOnThePadReachesTheCar() {
        started()
        val car = connectedCar()
        drawAndSendHandwriting()
        awaitUntil { car.handwriting.isNotEmpty() }
        // A single handwriting message that carries strokes proves the drawing arrived as one
        // send.
        assertTrue(car.handwriting.single().has("strokes"))
    }

    @Test
    fun handwritingGoesThroughTheRelayWhenTheCarLinkIsDown() {
        started()
        val car = connectedCar()
        // Bound to the car through the relay (the cloud screen's action), then the user disconnects.
        SettingsRepository(context).setCloudConsent()
        // The binding request is sent through the share view model, as the cloud screen does.
        activity { it.shareViewModel.onAction(ShareUiAction.RequestCloudBinding("Pixel")) }
        // Binding goes through the API stub, so it gets a 20 s wait.
        awaitUntil(20_000L) { activity { it.shareViewModel.uiState.value.cloudBinding?.isBound } == true }
        activity { it.deviceViewModel.onAction(DeviceUiAction.DisconnectConfirmed) }
        // Drawing starts only after the link has left Connected, so the send cannot take the
        // direct path.
        awaitUntil { AirPushDeviceLink.connectionState.value !is ConnectionState.Connected }
        drawAndSendHandwriting()
        awaitUntil { AirPushApiServer.pushedTo(car.deviceId).isNotEmpty() }
        // The relay push carries the handwriting message as a JSON string in its content field.
        val pushed = JSONObject(AirPushApiServer.pushedTo(car.deviceId).single()["content"] as String)
        assertEquals("handwrite", pushed.optString("t"))
        // The one stroke drawn gives exactly one entry in strokes.
        assertEquals(1, pushed.getJSONArray("strokes").length())
        // Nothing reached the car directly, so the relay was the only path used.
        assertTrue(car.handwriting.isEmpty())
    }
}
