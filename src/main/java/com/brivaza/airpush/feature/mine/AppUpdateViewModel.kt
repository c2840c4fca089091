/*
 * Drives the app update screen by asking a repository for a newer build, downloading it on request
 * and publishing each step as one AppUpdateUiState through uiState. checkForUpdate and
 * startDownload each launch a coroutine in viewModelScope and keep its Job, and they test those
 * Jobs so runs cannot overlap. Every change writes a copy of the current state, so fields a copy
 * does not name carry over from the previous phase.
 */
package com.brivaza.airpush.feature.mine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

class AppUpdateViewModel(
    private val appUpdateRepository: AppUpdateRepository,
    private val currentVersionName: String,
    private val currentVersionCode: Long,
) : ViewModel() {
    /**
     * Starts in CHECKING with no update info, 0 percent, no APK path, no error and the startup
     * prompt hidden.
     */
    private val mutableUiState: MutableStateFlow<AppUpdateUiState> = MutableStateFlow(
        AppUpdateUiState(currentVersionName, AppUpdatePhase.CHECKING, null, 0, null, null, false),
    )
    /**
     * Both Jobs are read only for isActive and replaced on each launch.
     */
    private var checkJob: Job? = null
    private var downloadJob: Job? = null

    val uiState: StateFlow<AppUpdateUiState> = mutableUiState.asStateFlow()

    /**
     * Does nothing while a check or download is running, so a repeat call cannot reset a
     * download's phase to CHECKING.
     */
    fun checkForUpdate(trigger: AppUpdateCheckTrigger) {
        val activeJob = checkJob
        if (activeJob != null && activeJob.isActive) {
            return
        }
        val activeDownloadJob = downloadJob
        if (activeDownloadJob != null && activeDownloadJob.isActive) {
            return
        }
        // Re-entering the page keeps an update that was already found.
        if (
            trigger == AppUpdateCheckTrigger.PAGE_ENTER &&
                mutableUiState.value.phase == AppUpdatePhase.UPDATE_AVAILABLE
        ) {
            return
        }

        // Clears progress, APK path and error but keeps updateInfo until the result arrives.
        mutableUiState.value = mutableUiState.value.copy(
            phase = AppUpdatePhase.CHECKING,
            downloadPercent = 0,
            downloadedApkPath = null,
            errorCode = null,
        )
        checkJob = viewModelScope.launch {
            // A thrown error becomes Failed with CHECK_FAILED, so the phase lands on FAILED
            // instead of staying at CHECKING.
            val result = runCatching {
                appUpdateRepository.checkForUpdate(currentVersionName, currentVersionCode)
            }.getOrElse {
                AppUpdateCheckResult.Failed(CHECK_FAILED)
            }
            mutableUiState.value = when (result) {
                is AppUpdateCheckResult.UpdateAvailable -> {
                    // A reported build that is not newer counts as up to date: with
                    // currentVersionCode 42, a reported 42 or 41 gives UP_TO_DATE and drops the
                    // info.
                    if (result.updateInfo.versionCode <= currentVersionCode) {
                        mutableUiState.value.copy(
                            phase = AppUpdatePhase.UP_TO_DATE,
                            updateInfo = null,
                            isStartupPromptVisible = false,
                        )
                    } else {
                        // The startup prompt shows only for APP_START checks.
                        mutableUiState.value.copy(
                            phase = AppUpdatePhase.UPDATE_AVAILABLE,
                            updateInfo = result.updateInfo,
                            isStartupPromptVisible = trigger == AppUpdateCheckTrigger.APP_START,
                        )
                    }
                }
                AppUpdateCheckResult.UpToDate -> {
                    mutableUiState.value.copy(
                        phase = AppUpdatePhase.UP_TO_DATE,
                        updateInfo = null,
                        isStartupPromptVisible = false,
                    )
                }
                AppUpdateCheckResult.Unavailable -> {
                    mutableUiState.value.copy(
                        phase = AppUpdatePhase.UNAVAILABLE,
                        updateInfo = null,
                        isStartupPromptVisible = false,
                    )
                }
                is AppUpdateCheckResult.Failed -> {
                    // Keeps any earlier updateInfo, so startDownload still works after a failed
                    // recheck.
                    mutableUiState.value.copy(
                        phase = AppUpdatePhase.FAILED,
                        errorCode = result.errorCode,
                        isStartupPromptVisible = false,
                    )
                }
            }
        }
    }

    fun startDownload() {
        // Needs updateInfo from a check; without it, or while a download runs, the call does
        // nothing.
        val updateInfo = mutableUiState.value.updateInfo ?: return
        val activeJob = downloadJob
        if (activeJob != null && activeJob.isActive) {
            return
        }

        // Resets progress so a retry after FAILED starts again at 0 and hides the startup prompt.
        mutableUiState.value = mutableUiState.value.copy(
            phase = AppUpdatePhase.DOWNLOADING,
            downloadPercent = 0,
            downloadedApkPath = null,
            errorCode = null,
            isStartupPromptVisible = false,
        )
        downloadJob = viewModelScope.launch {
            appUpdateRepository.downloadUpdate(updateInfo)
                .catch {
                    emit(AppUpdateDownloadEvent.Failed(DOWNLOAD_FAILED))
                }
                .collect { event ->
                    mutableUiState.value = when (event) {
                        is AppUpdateDownloadEvent.Progress -> {
                            // Clamps progress, so 120 shows as 100 and -5 as 0.
                            mutableUiState.value.copy(
                                phase = AppUpdatePhase.DOWNLOADING,
                                downloadPercent = event.percent.coerceIn(0, 100),
                            )
                        }
                        is AppUpdateDownloadEvent.Completed -> {
                            // Forces 100 percent whatever the last Progress event said.
                            mutableUiState.value.copy(
                                phase = AppUpdatePhase.DOWNLOADED,
                                downloadPercent = 100,
                                downloadedApkPath = event.apkPath,
                            )
                        }
                        is AppUpdateDownloadEvent.Failed -> {
                            mutableUiState.value.copy(
                                phase = AppUpdatePhase.FAILED,
                                errorCode = event.errorCode,
                            )
                        }
                    }
                }
        }
    }

    /**
     * Leaves phase and updateInfo unchanged, so the update stays offered on the page.
     */
    fun dismissStartupPrompt() {
        mutableUiState.value = mutableUiState.value.copy(isStartupPromptVisible = false)
    }

    companion object {
        private const val CHECK_FAILED = "app_update_check_failed"
        private const val DOWNLOAD_FAILED = "app_update_download_failed"
    }
}
