/*
 * Renders CastPlaybackBottomSheet from a fixed state under Robolectric and checks that pause, stop
 * and a click on a history row each reach the action callback, in that order. The state shows a
 * playing cast with the sheet open, and its only history item is the content now being cast. Every
 * action the sheet emits is appended to a list that is compared once at the end.
 */
package com.brivaza.airpush.feature.cast

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.brivaza.airpush.core.model.CastPhase
import com.brivaza.airpush.core.model.CastSnapshot
import org.junit.Assert.assertEquals
import com.brivaza.airpush.declaringComposeActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CastPlaybackSheetTest {
    /**
     * This is not annotated as a rule itself; it runs only through the chain built from it below.
     */
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = declaringComposeActivity(compose)

    /**
     * Strings come from the application's resources, so lookups match the text the sheet renders.
     */
    private fun text(id: Int) = ApplicationProvider.getApplicationContext<Application>().getString(id)

    @Test
    fun theOpenSheetPausesStopsAndReplaysFromHistory() {
        val item = CastHistoryItem("video:content://media/7", "Trip", "video", "content://media/7")
        // The PLAYING phase means the play toggle offers pause, which the final assertion expects
        // to produce SetPlaying(false).
        val state = CastUiState(
            snapshot = CastSnapshot("cast-1", CastPhase.PLAYING, "Trip", 1_000L, 9_000L, null),
            mediaKind = "video",
            currentContentUri = item.contentUri,
            history = listOf(item),
            isPlaybackSheetVisible = true,
        )
        val actions = mutableListOf<CastUiAction>()
        // The callback only records actions and changes no state, so the sheet keeps showing the
        // same state after each click.
        compose.setContent { CastPlaybackBottomSheet(state) { actions += it } }
        compose.onNodeWithContentDescription(text(R.string.cast_pause)).performClick()
        compose.onNodeWithText(text(R.string.cast_stop)).performClick()
        // The history row marks the current item; the status line above may read the same.
        compose.onAllNodesWithText(text(R.string.cast_history_current)).onLast().performClick()
        // The three actions must arrive in click order, and the replay must carry the same history
        // item that was rendered.
        assertEquals(listOf(CastUiAction.SetPlaying(false), CastUiAction.Stop, CastUiAction.ReplayHistory(item)), actions)
    }
}
