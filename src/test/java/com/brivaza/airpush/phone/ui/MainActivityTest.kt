package com.brivaza.airpush.phone.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brivaza.airpush.feature.mine.R as MineR
import java.io.File
import java.io.FileOutputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way the launcher does and checks its first screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launcherIntentOpensMainActivityOnSignIn() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val launchIntent = requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        assertEquals(MainActivity::class.java.name, launchIntent.component?.className)

        ActivityScenario.launch<MainActivity>(launchIntent).use { scenario ->
            // Nobody is signed in on a fresh install, so the first screen is the sign-in page.
            compose.onNodeWithText(context.getString(MineR.string.login_page_welcome)).assertIsDisplayed()
            scenario.onActivity { activity -> save(screenshot(activity), "first-screen.png") }
        }
    }

    private fun save(bitmap: Bitmap, name: String) {
        val dir = File(System.getProperty("screenshotDir", "target/screenshots")).apply { mkdirs() }
        FileOutputStream(File(dir, name)).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * The activity window plus every other Compose window (dialog, bottom sheet) drawn on top at its
     * screen position, with software View.draw (captureToImage waits for a draw pass Robolectric
     * never runs).
     */
    private fun screenshot(activity: MainActivity): Bitmap {
        compose.waitForIdle()
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        val others: List<View> = compose.onAllNodes(isRoot()).fetchSemanticsNodes()
            .mapNotNull { (it.root as? ViewRootForTest)?.view?.rootView }
            .distinct().filter { it !== decor }
        for (v in others) {
            val loc = IntArray(2).also { v.getLocationOnScreen(it) }
            val lp = v.layoutParams as? WindowManager.LayoutParams
            // Robolectric leaves a dialog window at (0,0); place it as the window manager would.
            if (lp != null && (lp.gravity and Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) loc[0] = (decor.width - v.width) / 2
            if (lp != null && (lp.gravity and Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) loc[1] = (decor.height - v.height) / 2
            if (lp != null && (lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            }
            canvas.save()
            canvas.translate(loc[0].toFloat(), loc[1].toFloat())
            v.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }
}
