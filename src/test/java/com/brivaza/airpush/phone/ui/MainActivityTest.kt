package com.brivaza.airpush.phone.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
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
}
