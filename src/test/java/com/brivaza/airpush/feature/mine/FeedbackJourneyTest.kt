/*
 * Drives the running app from the Me tab through feedback and the update page, using helpers
 * inherited from AppJourney. Screenshots are real PNG files in the cache directory, handed to the
 * app by answering its picker launch through Robolectric's activity shadow. The sent feedback is
 * checked on the stub API server, and outcomes are checked through on-screen strings and the
 * FeedbackViewModel held by the activity.
 */
package com.brivaza.airpush.feature.mine

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.brivaza.airpush.R
import com.brivaza.airpush.phone.ui.AppJourney
import com.brivaza.airpush.stubs.api.AirPushApiServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 32 and 34 from the Me tab: app feedback with screenshots; the app update page. */
class FeedbackJourneyTest : AppJourney() {

    @Before
    fun imageTypes() {
        // The system's type table, as a phone has it, for the picked files' names.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        // Giving notes.txt a known type that is not an image lets the rejection test exercise a
        // wrong-type pick.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain")
    }

    @Test
    fun feedbackWithTwoScreenshotsIsAcceptedByTheServer() {
        openFeedback()
        compose.onNode(hasSetTextAction()).performTextInput("The map froze after the route")
        pick(png("one.png", Color.RED), png("two.png", Color.BLUE))
        // Preparing the picked images finishes later than the pick, so sending waits until both
        // attachments are in the view model.
        awaitUi { activity { it.feedbackAttachmentCount() } == 2 }
        // The match needs both the text and a click action, so only a tappable send control can
        // match, not a plain label.
        compose.onNode(hasText(text(R.string.ui_send)) and hasClickAction()).performClick()
        awaitUi { AirPushApiServer.appFeedback().isNotEmpty() }

        // single() also checks that exactly one feedback reached the server.
        val received = AirPushApiServer.appFeedback().single()
        assertEquals("The map froze after the route", received["description"])
        // One upload id is expected for each screenshot.
        assertEquals(2, (received["upload_ids"] as List<*>).size)
        awaitText(text(R.string.ui_feedback_submitted))
    }

    @Test
    fun aPickedFileThatIsNoImageIsDroppedWithANotice() {
        openFeedback()
        // A real text file is written, so the app reads actual bytes that do not decode as an
        // image.
        val notAnImage = Uri.fromFile(File(context.cacheDir, "notes.txt").apply { writeText("not an image") })
        pick(notAnImage)
        // runCatching turns the failed assertExists into false, so awaitUi can keep polling until
        // the notice appears.
        awaitUi { runCatching { compose.onNodeWithText(text(R.string.ui_image_decode_failed)).assertExists() }.isSuccess }
    }

    @Test
    fun theUpdatePageSaysTheCheckIsUnavailableAndShowsTheInstalledVersion() {
        started()
        mine(R.string.mine_version_update)
        // AppUpdateRepositoryImpl answers every check with Unavailable.
        compose.onNodeWithText(text(R.string.version_update_unavailable)).assertExists()
        // The match uses substring because the format string adds text around the version number.
        compose.onNodeWithText(text(R.string.version_update_version, "1.0.22"), substring = true).assertExists()
    }

    /**
     * ViewModelProvider on the activity returns the FeedbackViewModel it already holds, or creates
     * one, and the count comes from its state.
     */
    private fun com.brivaza.airpush.phone.ui.MainActivity.feedbackAttachmentCount(): Int =
        androidx.lifecycle.ViewModelProvider(this)[FeedbackViewModel::class.java].uiState.value.attachments.size

    private fun openFeedback() {
        started()
        mine(R.string.mine_feedback)
    }

    private fun mine(entry: Int) {
        // Requiring the Tab role picks the bottom tab rather than any other node with the same
        // label.
        compose.onNode(hasText(text(R.string.airpush_tab_mine)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        compose.onNode(hasText(text(entry)) and hasClickAction()).performClick()
        // Waiting for idle lets the opened page compose before the next lookup.
        compose.waitForIdle()
    }

    private fun png(name: String, color: Int): Uri {
        val file = File(context.cacheDir, name)
        // A small bitmap filled with one color is enough for a valid PNG. The two calls use
        // different colors, so the files differ.
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** Answers the system image picker the "+" tile opens. */
    private fun pick(vararg uris: Uri) {
        compose.onNodeWithText("+").performClick()
        // Takes the picker launch that the "+" tap just started, so its intent can be answered
        // below.
        val started = activity { shadowOf(it).nextStartedActivityForResult }
        // A multi-select result comes back as ClipData: the first URI creates the clip, and each
        // later URI is added as another item.
        val clip = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        // The activity receives RESULT_OK with the clip, as if the user had confirmed the
        // selection.
        activity { shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().apply { clipData = clip }) }
        compose.waitForIdle()
    }

}
