/*
 * Drives two transfer screens through Compose UI under Robolectric and checks what each one hands
 * to its callbacks. Each test sets content with lambdas that record into local lists, then
 * performs gestures or clicks on nodes found by resource strings, then asserts on what was
 * recorded. Only the RuleChain built by declaringComposeActivity carries the Rule annotation, so
 * the compose rule runs inside that chain. text resolves ids against the application context, so
 * lookups match the packaged strings.
 */
package com.brivaza.airpush.feature.transfer

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ApplicationProvider
import com.brivaza.airpush.core.model.HandwritingDocument
import com.brivaza.airpush.core.model.ReceivedFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.brivaza.airpush.declaringComposeActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TransferScreensTest {
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = declaringComposeActivity(compose)

    private fun text(id: Int) = ApplicationProvider.getApplicationContext<Application>().getString(id)

    @Test
    fun aStrokeDrawnOnThePadIsSentInPadPixels() {
        val sent = mutableListOf<HandwritingDocument>()
        // The first two lambdas are ignored and the third collects every document the send action
        // emits, so a second send would make single() below throw.
        compose.setContent { HandwritingScreen({}, {}, { sent += it }, isSending = false, modifier = Modifier) }
        // The swipe moves 200 px right and 50 px down across the root's centre, so the stroke runs
        // across the pad.
        compose.onRoot().performTouchInput { swipe(Offset(centerX - 100f, centerY), Offset(centerX + 100f, centerY + 50f)) }
        compose.onNodeWithText(text(R.string.transfer_common_send)).performClick()
        val document = sent.single()
        val points = document.strokes.single().points
        assertTrue(points.size >= 2)
        // Pad pixels means that every point lies within the document's own canvas size, inclusive
        // at both ends.
        assertTrue(points.all { it.xPixel in 0..document.canvasWidthPixels && it.yPixel in 0..document.canvasHeightPixels })
        // A 200 px swipe must leave at least 190 px between the first and last x. A stroke that
        // was shrunk or rescaled to another unit fails here.
        assertTrue(points.last().xPixel - points.first().xPixel >= 190)
    }

    @Test
    fun selectedRecordsAreSharedAndDeletedWithTheLocalFileChoice() {
        val record = ReceivedFile("1", "t1", "trip.jpg", "content://media/1", "image/jpeg", 2048L, System.currentTimeMillis())
        val shared = mutableListOf<List<ReceivedFile>>()
        val deleted = mutableListOf<Pair<List<ReceivedFile>, Boolean>>()
        compose.setContent {
            ReceiveRecordsScreen(listOf(record), 0L, 0L, {}, {}, {}, { files, local -> deleted += files to local }, { shared += it })
        }
        // The long press selects the record, and share and delete then act on that selection.
        compose.onNodeWithText("trip.jpg").performTouchInput { longClick() }
        compose.onNodeWithText(text(R.string.transfer_receive_records_share)).performClick()
        compose.onNodeWithText(text(R.string.transfer_receive_records_delete)).performClick()
        // Choosing the local-file option before confirming is what makes the Boolean passed to the
        // delete callback true.
        compose.onNodeWithText(text(R.string.transfer_receive_records_delete_local_file)).performClick()
        // The button reads like the page's Delete and the dialog title; it is the last of them.
        compose.onAllNodesWithText(text(R.string.transfer_receive_records_delete_ok)).onLast().performClick()
        assertEquals(listOf(listOf(record)), shared)
        // Share and delete each fire once with the single selected record, and the pair's second
        // value carries the local-file choice.
        assertEquals(listOf(listOf(record) to true), deleted)
    }
}
