package com.brivaza.airpush.phone.ui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brivaza.airpush.R
import com.brivaza.airpush.feature.mine.R as MineR
import org.junit.Assert.assertEquals
import org.junit.Test

/** Starts the app the way the launcher does and checks its first screen. */
class MainActivityTest : AppJourney() {
    @Test
    fun launcherIntentOpensMainActivityOnSignIn() {
        assertEquals(MainActivity::class.java.name, launcherIntent().component?.className)
        launch()
        // Nobody is signed in on a fresh install, so the first screen is the sign-in page.
        compose.onNodeWithText(text(MineR.string.login_page_welcome)).assertIsDisplayed()
    }

    @Test
    fun aSignedInStartShowsTheFirstRunSummaryOnceThenTheBottomBar() {
        signedUp()
        launch()
        awaitText(text(R.string.privacy_first_title))
        compose.onNodeWithText(text(R.string.privacy_first_enter)).performClick()
        compose.onNodeWithText(text(R.string.privacy_first_title)).assertDoesNotExist()
        // Recorded by the privacy repository off the main thread.
        awaitUi { activity { it.privacyViewModel.uiState.value.settings.privacySettings.hasShownPrivacySummary } }

        tab(R.string.airpush_tab_device).performClick()
        tab(R.string.airpush_tab_device).assertIsSelected()
        compose.onNodeWithText(text(R.string.device_find)).assertIsDisplayed()
        tab(R.string.airpush_tab_mine).performClick()
        compose.onNode(hasText(text(R.string.mine_privacy)) and hasClickAction()).assertIsDisplayed()
        tab(R.string.airpush_tab_home).performClick()
        tab(R.string.airpush_tab_home).assertIsSelected()

        // The summary was recorded as shown: the next start goes straight to the app.
        scenario!!.close()
        launch()
        compose.waitForIdle()
        compose.onNodeWithText(text(R.string.privacy_first_title)).assertDoesNotExist()
        tab(R.string.airpush_tab_home).assertIsSelected()
    }

    private fun tab(label: Int) =
        compose.onNode(hasText(text(label)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

}
