/*
 * Tests AppUpdateViewModel with a fake repository that returns a fixed check result and a fixed
 * download event flow. The view model is given the installed version "1.42" with code 42. The
 * tests check which checks count as an update, when the startup prompt shows, and how download
 * progress and errors become state. Every assertion reads uiState right after the call, so the
 * fake's flows must finish at once.
 */
package com.brivaza.airpush.feature.mine

import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppUpdateViewModelTest {
    private class FakeRepository(
        private val check: AppUpdateCheckResult,
        private val download: Flow<AppUpdateDownloadEvent> = flowOf(),
    ) : AppUpdateRepository {
        /**
         * Ignores the installed version it is given and returns the same result for every check.
         */
        override suspend fun checkForUpdate(currentVersionName: String, currentVersionCode: Long) = check
        override fun downloadUpdate(updateInfo: AppUpdateInfo) = download
    }

    /**
     * Builds update info whose version name follows the code, for example 43 gives "1.43". The
     * other fields are fixed.
     */
    private fun info(versionCode: Long) =
        AppUpdateInfo("1.$versionCode", versionCode, emptyList(), "https://example.com/a.apk", "0".repeat(64))

    @Test
    fun onlyANewerBuildIsOfferedAndOnlyAtStartIsPrompted() {
        // The offered code equals the installed 42, so the view model must treat this offer as no
        // update and keep no info.
        val sameBuild = AppUpdateViewModel(FakeRepository(AppUpdateCheckResult.UpdateAvailable(info(42))), "1.42", 42)
        sameBuild.checkForUpdate(AppUpdateCheckTrigger.APP_START)
        assertEquals(AppUpdatePhase.UP_TO_DATE, sameBuild.uiState.value.phase)
        assertNull(sameBuild.uiState.value.updateInfo)

        val atStart = AppUpdateViewModel(FakeRepository(AppUpdateCheckResult.UpdateAvailable(info(43))), "1.42", 42)
        atStart.checkForUpdate(AppUpdateCheckTrigger.APP_START)
        assertEquals(AppUpdatePhase.UPDATE_AVAILABLE, atStart.uiState.value.phase)
        // Code 43 is newer than 42. A check at app start is the case that raises the startup
        // prompt.
        assertEquals(true, atStart.uiState.value.isStartupPromptVisible)

        val onPage = AppUpdateViewModel(FakeRepository(AppUpdateCheckResult.UpdateAvailable(info(43))), "1.42", 42)
        onPage.checkForUpdate(AppUpdateCheckTrigger.PAGE_ENTER)
        // The same newer offer found on entering the page does not raise the prompt.
        assertEquals(false, onPage.uiState.value.isStartupPromptVisible)
    }

    @Test
    fun downloadReportsClampedProgressThenTheApk() {
        // The 130 is above the 0..100 range, so this checks that progress is clamped before it
        // reaches state.
        val events = flowOf(AppUpdateDownloadEvent.Progress(130), AppUpdateDownloadEvent.Completed("/cache/a.apk"))
        val viewModel = AppUpdateViewModel(FakeRepository(AppUpdateCheckResult.UpdateAvailable(info(43)), events), "1.42", 42)
        viewModel.checkForUpdate(AppUpdateCheckTrigger.APP_START)
        viewModel.startDownload()

        val state = viewModel.uiState.value
        assertEquals(AppUpdatePhase.DOWNLOADED, state.phase)
        assertEquals(100, state.downloadPercent)
        assertEquals("/cache/a.apk", state.downloadedApkPath)
        // The prompt is hidden once the APK is downloaded, even though the check ran at app start.
        assertEquals(false, state.isStartupPromptVisible)
    }

    @Test
    fun aThrowingDownloadEndsAsFailed() {
        val events = flow<AppUpdateDownloadEvent> {
            // The value is below zero, so the last progress shown is clamped to 0.
            emit(AppUpdateDownloadEvent.Progress(-5))
            // The exception is thrown inside the flow, so the view model must catch it and end the
            // download as FAILED rather than let it escape.
            throw IOException("reset")
        }
        val viewModel = AppUpdateViewModel(FakeRepository(AppUpdateCheckResult.UpdateAvailable(info(43)), events), "1.42", 42)
        viewModel.checkForUpdate(AppUpdateCheckTrigger.PAGE_ENTER)
        viewModel.startDownload()

        assertEquals(AppUpdatePhase.FAILED, viewModel.uiState.value.phase)
        assertEquals(0, viewModel.uiState.value.downloadPercent)
        assertEquals("app_update_download_failed", viewModel.uiState.value.errorCode)
    }
}
