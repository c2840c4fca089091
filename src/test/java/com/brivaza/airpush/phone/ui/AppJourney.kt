package com.brivaza.airpush.phone.ui

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brivaza.airpush.R
import com.brivaza.airpush.core.model.ConnectionState
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.core.model.RegistrationChallenge
import com.brivaza.airpush.devicelink.AirPushDeviceLink
import com.brivaza.airpush.feature.device.DeviceUiAction
import com.brivaza.airpush.feature.mine.MineDestination
import com.brivaza.airpush.feature.mine.MineUiAction
import com.brivaza.airpush.feature.mine.MineViewModel
import com.brivaza.airpush.phone.account.AccountDeletionCoordinator
import com.brivaza.airpush.phone.account.AccountStore
import com.brivaza.airpush.phone.di.AccountGraph
import com.brivaza.airpush.phone.settings.AndroidKeyStoreStandIn
import com.brivaza.airpush.stubs.api.AirPushApiServer
import com.brivaza.airpush.stubs.car.StandInCar
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.net.URL
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Test helper: starts the app the way the README's start command does. Before each test the key
 * store stand-in is installed, the API replacement server runs with fresh state and the app's log
 * goes to `<appLogDir>/<test class>.log` (default target/app-log). [launch] starts MainActivity
 * from its launcher intent (or a share / deep-link intent); [startCar] brings up the stand-in car
 * with Bluetooth on; [signedUp] creates an account through the app's own use cases before launch.
 * A test with another graphics or looper mode runs in a second sandbox: [JourneyRunner] keeps the
 * API server's class out of the sandboxes, so all of them share the one server on its port.
 */
@RunWith(AppJourney.JourneyRunner::class)
abstract class AppJourney {
    class JourneyRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
        override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
            InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("com.brivaza.airpush.stubs.api").build()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    protected val context: Application = ApplicationProvider.getApplicationContext()
    protected var scenario: ActivityScenario<MainActivity>? = null
    private var standInCar: StandInCar? = null
    private lateinit var log: PrintStream
    protected open val appLog: File get() = File(System.getProperty("appLogDir", "target/app-log"), javaClass.simpleName + ".log")

    @Before
    fun startStandIns() {
        AndroidKeyStoreStandIn.install()
        AirPushApiServer.start()
        AirPushApiServer.reset()
        log = PrintStream(FileOutputStream(appLog.apply { parentFile.mkdirs() }, true), true)
        ShadowLog.stream = log
        // The account store and the deletion coordinator keep one store per process, made from the
        // first test's context; each test starts as a new process would.
        AccountStore::class.java.getDeclaredField("secureStore").apply { isAccessible = true }.set(null, null)
        AccountDeletionCoordinator::class.java.getDeclaredField("store").apply { isAccessible = true }.set(null, null)
        // The device link keeps its listeners per process too: earlier tests' containers stop listening.
        linkListeners.clear()
        // An earlier test class may have left it connected.
        closeDeviceLink()
    }

    /**
     * The process-wide link closes on its own thread: this waits until it has (asking again each
     * second, in case work of a stopped car came after the first close).
     */
    private fun closeDeviceLink() {
        AirPushDeviceLink.close()
        val end = System.currentTimeMillis() + 15_000L
        var waits = 0
        while (AirPushDeviceLink.connectionState.value is ConnectionState.Connected && System.currentTimeMillis() < end) {
            if (++waits % 50 == 0) AirPushDeviceLink.close()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** AirPushDeviceLink's listeners (each AppContainer's device-link repositories attach theirs). */
    private val linkListeners: MutableSet<*>
        get() = AirPushDeviceLink::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(null) as MutableSet<*>

    @After
    fun stopAll() {
        scenario?.close()
        closeDeviceLink()
        standInCar?.stop()
        AccountStore.clear(context)
        ShadowLog.stream = null
        log.close()
    }

    protected fun launcherIntent(): Intent =
        requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))

    protected fun launch(intent: Intent = launcherIntent()): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { scenario = it }

    protected fun <T> activity(block: (MainActivity) -> T): T {
        var result: Result<T>? = null
        checkNotNull(scenario).onActivity { result = runCatching { block(it) } }
        return checkNotNull(result).getOrThrow()
    }

    protected fun grant(vararg permissions: String) = shadowOf(context).grantPermissions(*permissions)

    protected fun startCar(car: StandInCar = StandInCar(deviceId = "AB12CD34EF56", name = "AutoBox")): StandInCar {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        return car.start().also { standInCar = it }
    }

    /** An account made through the app's sign-up use cases; the app then starts signed in. */
    protected fun signedUp(email: String = "driver@example.com", password: String = "secret-pass-1") = runBlocking {
        // The account graph alone: only the app's own container listens to the car, as in one process.
        val container = AccountGraph(context)
        val challenge = container.requestRegistrationCodeUseCase(email, password, UUID.randomUUID().toString(), "journey")
        val challengeId = (challenge as OperationResult.Success<RegistrationChallenge>).value.challengeId
        container.completeRegistrationUseCase(challengeId, AirPushApiServer.lastCode(email), UUID.randomUUID().toString(), "journey")
    }

    protected fun text(id: Int, vararg args: Any): String = context.getString(id, *args)

    /** Waits, idling the main looper, until [condition] holds. */
    protected fun awaitUntil(timeoutMillis: Long = 10_000L, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        compose.waitForIdle()
    }

    /** Waits as awaitUntil does, letting Compose recompose (and run its effects) between checks. */
    protected fun awaitUi(timeoutMillis: Long = 10_000L, condition: () -> Boolean) =
        awaitUntil(timeoutMillis) { runCatching { compose.waitForIdle() }; condition() }

    /** Waits as awaitUi does until [value] shows on screen. */
    protected fun awaitText(value: String, substring: Boolean = false) =
        awaitUi { compose.onAllNodesWithText(value, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    /** Signed in, the app started, the car connected through the app's device view model. */
    protected fun connectSignedIn(car: StandInCar) {
        grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        started()
        activity { it.deviceViewModel.onAction(DeviceUiAction.ScanNearby(5_000L, null)) }
        awaitUi { activity { vm -> vm.deviceViewModel.uiState.value.nearbyDevices.any { it.address == car.address } } }
        val target = activity { vm -> vm.deviceViewModel.uiState.value.nearbyDevices.first { it.address == car.address } }
        activity { it.deviceViewModel.onAction(DeviceUiAction.ConnectRequested(target)) }
        awaitUi(20_000L) { AirPushDeviceLink.connectionState.value is ConnectionState.Connected }
    }

    /** Signed in, launched from the launcher, past the first-run privacy summary with [summaryButton]. */
    protected fun started(summaryButton: Int = R.string.privacy_later) {
        signedUp()
        launch()
        awaitText(text(summaryButton))
        compose.onNodeWithText(text(summaryButton)).performClick()
    }

    /** Connects to the stand-in car (Classic, paired) through the device view model, as the device picker does. */
    protected fun connectedCar(): StandInCar {
        val car = startCar()
        grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val target = AirPushDeviceLink.pairedClassicDevices(context).getOrThrow().single()
        activity { it.deviceViewModel.onAction(DeviceUiAction.ConnectRequested(target)) }
        // This car's link is ready: the process-wide link may still report the previous test's one.
        awaitUntil(25_000L) { car.isPaired && AirPushDeviceLink.isConnected() }
        return car
    }

    /**
     * The Me tab, then the row's action. MineScreen defines the device-sharing, cloud and fleet rows
     * (SHARE_MENU_ITEMS, CLOUD_MENU_ITEMS) but places none of them, so the test sends the
     * MineUiAction.Open such a row sends, from the running MainActivity.
     */
    protected fun mine(destination: MineDestination) {
        compose.onNode(hasText(text(R.string.airpush_tab_mine)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        compose.waitForIdle()
        open(destination)
    }

    /** The row's action on the Me page already showing (after going back to it). */
    protected fun open(destination: MineDestination) {
        activity { ViewModelProvider(it)[MineViewModel::class.java].onAction(MineUiAction.Open(destination)) }
        compose.waitForIdle()
    }

    /** The connected car bound to this phone from the Cloud page (its consent agreed), then back to Me. */
    protected fun bindThroughCloudScreen() {
        mine(MineDestination.CLOUD)
        compose.onNodeWithText(text(R.string.cloud_request_binding)).performClick()
        compose.onNodeWithText(text(R.string.privacy_cloud_agree)).performClick()
        awaitUi(20_000L) { activity { it.shareViewModel.uiState.value.cloudBinding?.isBound == true } }
        activity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /** Another phone's call to the relay replacement. */
    protected fun relay(path: String, body: JSONObject): JSONObject {
        val connection = URL("https://relay.example$path").openConnection() as HttpsURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    protected fun saveScreenshot(name: String, dir: File = File(System.getProperty("screenshotDir", "target/screenshots"))) {
        dir.mkdirs()
        val bitmap = activity { screenshot(it) }
        FileOutputStream(File(dir, name)).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * The activity window plus every other Compose window (dialog, bottom sheet) drawn on top at its
     * screen position, with software View.draw (captureToImage waits for a draw pass Robolectric
     * never runs).
     */
    private fun screenshot(activity: MainActivity): Bitmap {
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
