/*
 * Checks the log flow of DeviceSettingsViewModel against a proxy DeviceRepository. A FetchLog
 * reaches the repository only while a log page is active, only the reply for the current request
 * is downloaded, and the request is released afterwards. The proxy returns the shared events flow
 * and logs updateSetting, downloadLog and cancelLogRequest as text entries in calls. Any other
 * method throws with its name, so an unexpected repository call fails the test. The unconfined
 * main dispatcher makes each emitted event run through the view model before tryEmit returns, so
 * the assertions can follow directly.
 */
package com.brivaza.airpush.feature.device

import com.brivaza.airpush.core.model.DeviceSettingCommand
import com.brivaza.airpush.core.model.DeviceSettingEvent
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.domain.DeviceRepository
import com.brivaza.airpush.domain.DownloadDeviceLogUseCase
import com.brivaza.airpush.domain.ObserveDeviceSettingEventsUseCase
import com.brivaza.airpush.domain.SetDeviceWallpaperUseCase
import com.brivaza.airpush.domain.SubmitDeviceFeedbackUseCase
import com.brivaza.airpush.domain.UpdateDeviceSettingUseCase
import java.lang.reflect.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Dispatchers.setMain looks up the Android main dispatcher, which needs the Android framework.
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class DeviceSettingsViewModelTest {
    /**
     * The extra buffer lets tryEmit succeed without suspending. With no replay, an event emitted
     * while nothing collects is dropped, so the view model must already be collecting when the
     * test emits.
     */
    private val events = MutableSharedFlow<DeviceSettingEvent>(extraBufferCapacity = 4)
    /**
     * The list records the repository calls in order, as text entries such as "fetch:<id>".
     */
    private val calls = mutableListOf<String>()

    /**
     * updateSetting logs its second argument, which the assertion expects to be the log request
     * id. downloadLog logs its URL and answers "log line". cancelLogRequest logs the id and
     * returns Unit, because add returns a Boolean.
     */
    private val repository = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DeviceRepository::class.java)) { _, method, args ->
        when (method.name) {
            "getSettingEvents" -> events
            "updateSetting" -> OperationResult.Success(Unit).also { calls += "fetch:${args[1]}" }
            "downloadLog" -> OperationResult.Success("log line").also { calls += "download:${args[0]}" }
            "cancelLogRequest" -> calls.add("release:${args[0]}").let { Unit }
            else -> throw UnsupportedOperationException(method.name)
        }
    } as DeviceRepository

    /**
     * The view model is lazy so that it is built inside the test, after setUp has installed the
     * test main dispatcher.
     */
    private val settings by lazy {
        DeviceSettingsViewModel(
            ObserveDeviceSettingEventsUseCase(repository),
            UpdateDeviceSettingUseCase(repository),
            SetDeviceWallpaperUseCase(repository),
            DownloadDeviceLogUseCase(repository),
            SubmitDeviceFeedbackUseCase(repository),
        )
    }

    /**
     * The unconfined dispatcher runs the view model's coroutines at once on the test thread.
     */
    @Before
    fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After
    fun tearDown() = Dispatchers.resetMain()

    @Test
    fun logIsFetchedOnlyForAnOpenLogPageAndItsTextLandsInTheLogState() {
        // No log page is active yet, so this fetch must not reach the repository.
        settings.onAction(DeviceSettingsUiAction.Execute(DeviceSettingCommand.FetchLog(307_200)))
        assertEquals(emptyList<String>(), calls)
        // Marking page-1 active allows the next fetch through.
        settings.onAction(DeviceSettingsUiAction.SetLogPageActive("page-1", true))
        settings.onAction(DeviceSettingsUiAction.Execute(DeviceSettingCommand.FetchLog(307_200)))
        // The view model assigns the request id during the fetch; !! makes the test fail at once
        // if none was set.
        val requestId = settings.logUiState.value.requestId!!
        // A reply for another request is dropped; the matching one is downloaded once.
        events.tryEmit(DeviceSettingEvent.LogAvailable(true, "https://relay.example/other", "other", ""))
        // Only this reply matches the requestId. The earlier one, tagged "other", triggered no
        // download.
        events.tryEmit(DeviceSettingEvent.LogAvailable(true, "https://relay.example/log", requestId, ""))
        // The order is the request, then one download of the matching URL, then the release of
        // that same id.
        assertEquals(
            listOf("fetch:$requestId", "download:https://relay.example/log", "release:$requestId"),
            calls,
        )
        assertEquals("log line", settings.logUiState.value.logText)
        // Once the text has landed, the page is no longer loading.
        assertFalse(settings.logUiState.value.isLoading)
    }
}
