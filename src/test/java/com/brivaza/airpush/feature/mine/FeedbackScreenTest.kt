/*
 * Hosts FeedbackScreen on its own, with callbacks that record each call as a list, to check what
 * the page does across its life. The page asks for attachment preparation with an owner id, and
 * the test stores that id and passes it back as ownerId, the way a view model would. The test then
 * types, sends, and removes the screen by flipping a state flag, so the close callback fires.
 */
package com.brivaza.airpush.feature.mine

import android.app.Application
import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import com.brivaza.airpush.declaringComposeActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeedbackScreenTest {
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = declaringComposeActivity(compose)

    @Test
    fun thePageClaimsItsOwnerSubmitsTheTrimmedTextAndClosesOnLeave() {
        val calls = mutableListOf<List<Any>>()
        // Starts null, so the page must create its own id. It is filled in by onPrepareAttachments
        // and fed back on the next composition.
        var owner by mutableStateOf<String?>(null)
        // Setting this to false removes FeedbackScreen from composition, which is how the test
        // leaves the page.
        var shown by mutableStateOf(true)
        compose.setContent {
            if (shown) {
                FeedbackScreen(
                    isSubmitting = false,
                    ownerId = owner,
                    isPreparingImages = false,
                    attachments = emptyList(),
                    rejectedImageUris = emptyList(),
                    onPrepareAttachments = { id, uris -> owner = id; calls += listOf("prepare", id, uris) },
                    onClosePage = { id -> calls += listOf("close", id) },
                    submissionResult = null,
                    onAcknowledgeFailure = {},
                    onAcknowledgeSuccess = {},
                    onSubmit = { id, text, uris -> calls += listOf("submit", id, text, uris) },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        // The surrounding spaces check that the text is trimmed before submit.
        compose.onNode(hasSetTextAction()).performTextInput("  the map froze  ")
        compose.onNodeWithText(ApplicationProvider.getApplicationContext<Context>().getString(R.string.ui_send)).performClick()
        shown = false
        compose.waitForIdle()

        // Fails here if the page never called onPrepareAttachments to claim an owner.
        val id = owner!!
        // Expected order: the page first claims ownership with no images, then submits the trimmed
        // text under the same id, then closes under that id when it leaves.
        assertEquals(
            listOf(listOf("prepare", id, emptyList<String>()), listOf("submit", id, "the map froze", emptyList<String>()), listOf("close", id)),
            calls,
        )
    }
}
