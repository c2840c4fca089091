/*
 * Builds the phone app's object graph once from a Context and republishes its repositories and use
 * cases as plain properties for the rest of the app. Four private subgraphs are created in a fixed
 * order: account, device link, share/cloud and fleet. Later subgraphs receive objects taken from
 * earlier ones, so the declaration order below is also the construction order. Two fallback send
 * use cases are then assembled here from a device-link sender and the share/cloud relay.
 */
package com.brivaza.airpush.phone.di

import android.content.Context

import com.brivaza.airpush.domain.SendHandwritingWithFallbackUseCase
import com.brivaza.airpush.domain.SendTextWithFallbackUseCase
import com.brivaza.airpush.phone.settings.SettingsRepository

/**
 * Kotlin runs these property initializers top to bottom inside the constructor. A property used
 * before its declaration line would still hold its default value, usually null. Any reordering
 * must keep each subgraph below everything it reads.
 */
class AppContainer(
    context: Context,
) {
    /**
     * Every subgraph and repository gets this process-wide context, never the one passed in. So if
     * the caller hands over an Activity, nothing built here keeps a reference to that Activity.
     */
    val applicationContext: Context = context.applicationContext

    /**
     * Declared before shareCloudGraph, which takes this same instance as a constructor argument.
     */
    val settingsRepository = SettingsRepository(applicationContext)

    /**
     * Built first because deviceLinkGraph's consent lambda reads from it, and the public account
     * fields below come from it.
     */
    private val accountGraph = AccountGraph(applicationContext)
    /**
     * Each of these public vals reads its graph's property once, while the container is being
     * constructed. The graph objects themselves stay private, so callers reach their contents only
     * through fields like these.
     */
    val privacyGateway = accountGraph.privacyGateway
    val accountRepository = accountGraph.accountRepository
    val feedbackRepository = accountGraph.feedbackRepository
    val accountDeviceRepository = accountGraph.accountDeviceRepository
    val privacyRepository = accountGraph.privacyRepository
    val observeAccountSessionUseCase = accountGraph.observeAccountSessionUseCase
    val authenticateGoogleUseCase = accountGraph.authenticateGoogleUseCase
    val sendEmailCodeUseCase = accountGraph.sendEmailCodeUseCase
    val requestPasswordResetUseCase = accountGraph.requestPasswordResetUseCase
    val authenticateEmailUseCase = accountGraph.authenticateEmailUseCase
    val authenticatePasswordUseCase = accountGraph.authenticatePasswordUseCase
    val authenticatePasswordAndLinkGoogleUseCase = accountGraph.authenticatePasswordAndLinkGoogleUseCase
    val requestRegistrationCodeUseCase = accountGraph.requestRegistrationCodeUseCase
    val completeRegistrationUseCase = accountGraph.completeRegistrationUseCase
    val logoutAccountUseCase = accountGraph.logoutAccountUseCase
    val deleteAccountUseCase = accountGraph.deleteAccountUseCase
    val submitAppFeedbackUseCase = accountGraph.submitAppFeedbackUseCase
    val prepareFeedbackAttachmentUseCase = accountGraph.prepareFeedbackAttachmentUseCase
    val loadAccountBoundDevicesUseCase = accountGraph.loadAccountBoundDevicesUseCase
    val unbindAccountDeviceUseCase = accountGraph.unbindAccountDeviceUseCase
    val observePrivacySettingsUseCase = accountGraph.observePrivacySettingsUseCase
    val checkPrivacyGateUseCase = accountGraph.checkPrivacyGateUseCase
    val setFeatureConsentUseCase = accountGraph.setFeatureConsentUseCase
    val updateSystemPermissionStateUseCase = accountGraph.updateSystemPermissionStateUseCase
    val markPrivacySummaryShownUseCase = accountGraph.markPrivacySummaryShownUseCase

    /**
     * The trailing lambda does not capture a fixed consent value. Each time DeviceLinkGraph
     * invokes it, it calls loadSettings() on the privacy gateway and returns
     * hasBackgroundConnectionConsent, so a consent change made after startup is seen on the next
     * call. It refers to accountGraph, which is already initialized at this point.
     */
    private val deviceLinkGraph = DeviceLinkGraph(applicationContext) {
        accountGraph.privacyGateway.loadSettings().hasBackgroundConnectionConsent
    }
    private val shareCloudGraph = ShareCloudGraph(
        applicationContext = applicationContext,
        settingsRepository = settingsRepository,
        deviceLinkSession = deviceLinkGraph.deviceLinkSession,
    )
    val shareGateway = shareCloudGraph.shareGateway
    val shareRepository = shareCloudGraph.shareRepository
    val observeDeviceSharesUseCase = shareCloudGraph.observeDeviceSharesUseCase
    val observeCloudBindingUseCase = shareCloudGraph.observeCloudBindingUseCase
    val createDeviceShareUseCase = shareCloudGraph.createDeviceShareUseCase
    val acceptDeviceShareUseCase = shareCloudGraph.acceptDeviceShareUseCase
    val refreshDeviceSharesUseCase = shareCloudGraph.refreshDeviceSharesUseCase
    val updateDeviceSharePermissionsUseCase = shareCloudGraph.updateDeviceSharePermissionsUseCase
    val revokeDeviceShareUseCase = shareCloudGraph.revokeDeviceShareUseCase
    val requestCloudBindingUseCase = shareCloudGraph.requestCloudBindingUseCase
    val relayToDeviceUseCase = shareCloudGraph.relayToDeviceUseCase
    /**
     * Read from the same deviceLinkGraph property that was passed into shareCloudGraph above, so
     * callers and the share/cloud graph are given the same property of one graph.
     */
    val deviceLinkSession = deviceLinkGraph.deviceLinkSession
    val sessionCoordinator = deviceLinkGraph.sessionCoordinator
    val highSpeedLink = deviceLinkGraph.highSpeedLink
    val gpsController = deviceLinkGraph.gpsController
    val connectionRepository = deviceLinkGraph.connectionRepository
    val deviceRepository = deviceLinkGraph.deviceRepository
    val findRepository = deviceLinkGraph.findRepository
    val receivedFilesRepository = deviceLinkGraph.receivedFilesRepository
    val transferRepository = deviceLinkGraph.transferRepository
    val captureShareTargetUseCase = deviceLinkGraph.captureShareTargetUseCase
    val isShareTargetCurrentUseCase = deviceLinkGraph.isShareTargetCurrentUseCase
    val castRepository = deviceLinkGraph.castRepository
    val touchRepository = deviceLinkGraph.touchRepository
    val networkShareRepository = deviceLinkGraph.networkShareRepository
    val observeConnectionUseCase = deviceLinkGraph.observeConnectionUseCase
    val connectDeviceUseCase = deviceLinkGraph.connectDeviceUseCase
    val disconnectDeviceUseCase = deviceLinkGraph.disconnectDeviceUseCase
    val observeHighSpeedConnectionUseCase = deviceLinkGraph.observeHighSpeedConnectionUseCase
    val observeHighSpeedStatusUseCase = deviceLinkGraph.observeHighSpeedStatusUseCase
    val connectHighSpeedUseCase = deviceLinkGraph.connectHighSpeedUseCase
    val observeGpsShareStateUseCase = deviceLinkGraph.observeGpsShareStateUseCase
    val setGpsSharingEnabledUseCase = deviceLinkGraph.setGpsSharingEnabledUseCase
    val setConnectionForegroundUseCase = deviceLinkGraph.setConnectionForegroundUseCase
    val observeSelectedDeviceUseCase = deviceLinkGraph.observeSelectedDeviceUseCase
    val observeNearbyDevicesUseCase = deviceLinkGraph.observeNearbyDevicesUseCase
    val observeDeviceHistoryUseCase = deviceLinkGraph.observeDeviceHistoryUseCase
    val scanNearbyDevicesUseCase = deviceLinkGraph.scanNearbyDevicesUseCase
    val loadPairedClassicDevicesUseCase = deviceLinkGraph.loadPairedClassicDevicesUseCase
    val cancelScanNearbyUseCase = deviceLinkGraph.cancelScanNearbyUseCase
    val removeDeviceHistoryUseCase = deviceLinkGraph.removeDeviceHistoryUseCase
    val clearDeviceHistoryUseCase = deviceLinkGraph.clearDeviceHistoryUseCase
    val refreshDeviceUseCase = deviceLinkGraph.refreshDeviceUseCase
    val observeDeviceSettingEventsUseCase = deviceLinkGraph.observeDeviceSettingEventsUseCase
    val updateDeviceSettingUseCase = deviceLinkGraph.updateDeviceSettingUseCase
    val setDeviceWallpaperUseCase = deviceLinkGraph.setDeviceWallpaperUseCase
    val downloadDeviceLogUseCase = deviceLinkGraph.downloadDeviceLogUseCase
    val submitDeviceFeedbackUseCase = deviceLinkGraph.submitDeviceFeedbackUseCase
    val observeFindLocationUseCase = deviceLinkGraph.observeFindLocationUseCase
    val requestDeviceLocationUseCase = deviceLinkGraph.requestDeviceLocationUseCase
    val queryTrajectoryUseCase = deviceLinkGraph.queryTrajectoryUseCase
    val setFindRingUseCase = deviceLinkGraph.setFindRingUseCase
    val observeTransferUseCase = deviceLinkGraph.observeTransferUseCase
    val observeClipboardEventsUseCase = deviceLinkGraph.observeClipboardEventsUseCase
    val observeCastUseCase = deviceLinkGraph.observeCastUseCase
    val sendTransferUseCase = deviceLinkGraph.sendTransferUseCase
    val sendClipboardUseCase = deviceLinkGraph.sendClipboardUseCase
    val sendWebLinkUseCase = deviceLinkGraph.sendWebLinkUseCase
    val requestClipboardUseCase = deviceLinkGraph.requestClipboardUseCase
    val acceptIncomingTransferUseCase = deviceLinkGraph.acceptIncomingTransferUseCase
    val rejectIncomingTransferUseCase = deviceLinkGraph.rejectIncomingTransferUseCase
    val cancelTransferUseCase = deviceLinkGraph.cancelTransferUseCase
    val resumePendingIncomingTransferUseCase = deviceLinkGraph.resumePendingIncomingTransferUseCase
    val loadReceivedFilesUseCase = deviceLinkGraph.loadReceivedFilesUseCase
    val deleteReceivedFilesUseCase = deviceLinkGraph.deleteReceivedFilesUseCase
    val startCastUseCase = deviceLinkGraph.startCastUseCase
    val setCastPlayingUseCase = deviceLinkGraph.setCastPlayingUseCase
    val seekCastUseCase = deviceLinkGraph.seekCastUseCase
    val stopCastUseCase = deviceLinkGraph.stopCastUseCase
    val enterTouchSessionUseCase = deviceLinkGraph.enterTouchSessionUseCase
    val sendTouchGestureUseCase = deviceLinkGraph.sendTouchGestureUseCase
    val sendHandwritingUseCase = deviceLinkGraph.sendHandwritingUseCase
    val exitTouchSessionUseCase = deviceLinkGraph.exitTouchSessionUseCase
    val shareNetworkUseCase = deviceLinkGraph.shareNetworkUseCase
    val stopNetworkShareUseCase = deviceLinkGraph.stopNetworkShareUseCase

    /**
     * The fleet subgraph is built last because it depends on shareGateway from the share/cloud
     * graph. It also gets the application context.
     */
    private val fleetGraph = FleetGraph(applicationContext, shareGateway)
    val fleetRepository = fleetGraph.fleetRepository
    val observeFleetUseCase = fleetGraph.observeFleetUseCase
    val refreshFleetUseCase = fleetGraph.refreshFleetUseCase
    val createFleetUseCase = fleetGraph.createFleetUseCase
    val joinFleetUseCase = fleetGraph.joinFleetUseCase
    val loadFleetMapUseCase = fleetGraph.loadFleetMapUseCase
    val createFleetInvitationUseCase = fleetGraph.createFleetInvitationUseCase
    val leaveFleetUseCase = fleetGraph.leaveFleetUseCase

    /**
     * Combines a direct sender from the device-link graph with relayToDeviceUseCase from the
     * share/cloud graph. Both arguments are read from fields declared above, which is why this use
     * case is assembled only after both subgraphs exist.
     */
    val sendTextWithFallbackUseCase = SendTextWithFallbackUseCase(
        sendTransferUseCase = sendTransferUseCase,
        relayToDeviceUseCase = relayToDeviceUseCase,
    )
    /**
     * Follows the same pattern as the text use case: the handwriting sender comes from the
     * device-link graph and the relay from the share/cloud graph. The relay instance passed here
     * is the same field that sendTextWithFallbackUseCase receives.
     */
    val sendHandwritingWithFallbackUseCase = SendHandwritingWithFallbackUseCase(
        sendHandwritingUseCase = sendHandwritingUseCase,
        relayToDeviceUseCase = relayToDeviceUseCase,
    )
}
