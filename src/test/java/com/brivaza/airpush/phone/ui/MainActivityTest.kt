package com.brivaza.airpush.phone.ui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.espresso.Espresso
import com.brivaza.airpush.R
import com.brivaza.airpush.feature.mine.R as MineR
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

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
        compose.onNodeWithText(text(R.string.privacy_later)).performClick()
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

    /** Native graphics: the sentence's layout places the link (legacy text layout puts every tap at its ends). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theAgreementLinkShowsTheUserAgreementAndAgreeAndEnterTheAppPermissions() {
        launch()
        tapLink(text(MineR.string.login_agreement_link_user))
        compose.onNodeWithText(text(MineR.string.privacy_center_user_agreement)).assertIsDisplayed()
        Espresso.pressBack()
        compose.onNodeWithText(text(MineR.string.privacy_center_user_agreement)).assertDoesNotExist()
        compose.onNodeWithText(text(MineR.string.login_page_welcome)).assertIsDisplayed()

        scenario!!.close()
        started(R.string.privacy_first_enter)
        compose.onNodeWithText(text(MineR.string.privacy_center_app_permissions)).assertIsDisplayed()
        awaitText(text(MineR.string.privacy_perm_bluetooth_title))
    }

    /** Taps the link inside the agreement sentence, where the sentence's layout puts it. */
    private fun tapLink(link: String) {
        val sentence = compose.onNodeWithText(link, substring = true).performScrollTo()
        val layouts = mutableListOf<TextLayoutResult>()
        sentence.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        val box = layouts.single().getBoundingBox(layouts.single().layoutInput.text.indexOf(link) + link.length / 2)
        sentence.performTouchInput { click(box.center) }
    }

    private fun tab(label: Int) =
        compose.onNode(hasText(text(label)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

}
