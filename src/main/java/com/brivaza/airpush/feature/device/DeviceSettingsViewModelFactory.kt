/*
 * Supplies DeviceSettingsViewModel to ViewModelProvider, handing each new instance the five use
 * cases this factory was constructed with. create builds a new view model on every call, and the
 * only objects those instances share are these use cases.
 */
package com.brivaza.airpush.feature.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brivaza.airpush.domain.DownloadDeviceLogUseCase
import com.brivaza.airpush.domain.ObserveDeviceSettingEventsUseCase
import com.brivaza.airpush.domain.SetDeviceWallpaperUseCase
import com.brivaza.airpush.domain.SubmitDeviceFeedbackUseCase
import com.brivaza.airpush.domain.UpdateDeviceSettingUseCase

class DeviceSettingsViewModelFactory(
    private val observeDeviceSettingEventsUseCase: ObserveDeviceSettingEventsUseCase,
    private val updateDeviceSettingUseCase: UpdateDeviceSettingUseCase,
    private val setDeviceWallpaperUseCase: SetDeviceWallpaperUseCase,
    private val downloadDeviceLogUseCase: DownloadDeviceLogUseCase,
    private val submitDeviceFeedbackUseCase: SubmitDeviceFeedbackUseCase,
) : ViewModelProvider.Factory {
    /**
     * Needed for the as T cast below, which the require check makes hold.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Passes only when modelClass is DeviceSettingsViewModel or one of its supertypes; any
        // other class throws IllegalArgumentException before anything is built.
        require(modelClass.isAssignableFrom(DeviceSettingsViewModel::class.java))
        return DeviceSettingsViewModel(
            observeDeviceSettingEventsUseCase = observeDeviceSettingEventsUseCase,
            updateDeviceSettingUseCase = updateDeviceSettingUseCase,
            setDeviceWallpaperUseCase = setDeviceWallpaperUseCase,
            downloadDeviceLogUseCase = downloadDeviceLogUseCase,
            submitDeviceFeedbackUseCase = submitDeviceFeedbackUseCase,
        ) as T
    }
}
