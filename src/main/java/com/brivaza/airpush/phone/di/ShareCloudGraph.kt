/*
 * Wires device sharing and cloud relay. A share gateway and a cloud relay gateway, both built with
 * the same settingsRepository, feed one ShareRepository, and nine use cases are each constructed
 * with that repository. Construction is eager and follows declaration order, so shareGateway
 * exists before the repository that takes it.
 */
package com.brivaza.airpush.phone.di

import android.content.Context

import com.brivaza.airpush.data.DefaultShareRepository
import com.brivaza.airpush.devicelink.DeviceLinkSession
import com.brivaza.airpush.domain.AcceptDeviceShareUseCase
import com.brivaza.airpush.domain.CreateDeviceShareUseCase
import com.brivaza.airpush.domain.ObserveCloudBindingUseCase
import com.brivaza.airpush.domain.ObserveDeviceSharesUseCase
import com.brivaza.airpush.domain.RefreshDeviceSharesUseCase
import com.brivaza.airpush.domain.RelayToDeviceUseCase
import com.brivaza.airpush.domain.RequestCloudBindingUseCase
import com.brivaza.airpush.domain.RevokeDeviceShareUseCase
import com.brivaza.airpush.domain.ShareRepository
import com.brivaza.airpush.domain.UpdateDeviceSharePermissionsUseCase
import com.brivaza.airpush.phone.cloud.AppCloudRelayGateway
import com.brivaza.airpush.phone.settings.SettingsRepository
import com.brivaza.airpush.phone.share.AppShareGateway

import kotlinx.coroutines.Dispatchers

class ShareCloudGraph(
    applicationContext: Context,
    settingsRepository: SettingsRepository,
    deviceLinkSession: DeviceLinkSession,
) {
    /**
     * This gateway is public, so code outside this graph can take the same instance; FleetGraph's
     * constructor accepts an AppShareGateway. It is also passed into shareRepository below, so it
     * must stay declared first.
     */
    val shareGateway = AppShareGateway(applicationContext, settingsRepository)
    /**
     * The relay gateway is the only user of deviceLinkSession here and can be reached only through
     * this repository. It shares settingsRepository with shareGateway.
     */
    val shareRepository: ShareRepository = DefaultShareRepository(
        shareGateway,
        AppCloudRelayGateway(
            applicationContext,
            deviceLinkSession,
            settingsRepository,
        ),
        Dispatchers.IO,
    )

    /**
     * All nine use cases receive this one repository, so any state it holds is common to them.
     */
    val observeDeviceSharesUseCase = ObserveDeviceSharesUseCase(shareRepository)
    val observeCloudBindingUseCase = ObserveCloudBindingUseCase(shareRepository)
    val createDeviceShareUseCase = CreateDeviceShareUseCase(shareRepository)
    val acceptDeviceShareUseCase = AcceptDeviceShareUseCase(shareRepository)
    val refreshDeviceSharesUseCase = RefreshDeviceSharesUseCase(shareRepository)
    val updateDeviceSharePermissionsUseCase = UpdateDeviceSharePermissionsUseCase(shareRepository)
    val revokeDeviceShareUseCase = RevokeDeviceShareUseCase(shareRepository)
    val requestCloudBindingUseCase = RequestCloudBindingUseCase(shareRepository)
    val relayToDeviceUseCase = RelayToDeviceUseCase(shareRepository)
}
