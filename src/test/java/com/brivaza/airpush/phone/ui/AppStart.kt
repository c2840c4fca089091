package com.brivaza.airpush.phone.ui

import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`,
 * not part of the test run): starts the API replacement server and the stand-in car, launches
 * MainActivity from its launcher intent as a tap on the app's icon does, and leaves a screenshot of
 * the first screen and the app's log in app/target/start/ (native graphics, so the screenshot is
 * drawn; it runs alone in its JVM).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppJourney() {
    private val dir = File("target/start")
    override val appLog: File get() = File(dir, "app.log")

    @Test
    fun start() {
        startCar()
        launch()
        compose.waitForIdle()
        saveScreenshot("first-screen.png", dir)
    }
}
