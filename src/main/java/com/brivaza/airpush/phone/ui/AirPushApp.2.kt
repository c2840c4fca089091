package com.brivaza.airpush.phone.ui

import android.os.Build
import androidx.compose.runtime.Composable
import com.brivaza.airpush.core.designsystem.AirPushTheme
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.ReceivedFile
import com.brivaza.airpush.devicelink.AirPushDeviceLink
import com.brivaza.airpush.feature.cast.CastViewModel
import com.brivaza.airpush.feature.device.DeviceSettingsViewModel
import com.brivaza.airpush.feature.device.DeviceViewModel
import com.brivaza.airpush.feature.device.FindViewModel
import com.brivaza.airpush.feature.home.HomeViewModel
import com.brivaza.airpush.feature.mine.AccountViewModel
import com.brivaza.airpush.feature.mine.AppUpdateViewModel
import com.brivaza.airpush.feature.mine.FleetViewModel
import com.brivaza.airpush.feature.mine.PrivacyPublicationDetails
import com.brivaza.airpush.feature.mine.PrivacyViewModel
import com.brivaza.airpush.feature.mine.ShareViewModel
import com.brivaza.airpush.feature.touch.TouchViewModel
import com.brivaza.airpush.feature.transfer.TransferViewModel
import com.brivaza.airpush.phone.di.AppContainer
import com.brivaza.airpush.phone.host.PrivacyPermissionCoordinator
import com.brivaza.airpush.phone.host.SystemCapabilityHost

// Entry composable: gives defaults to its optional parameters and passes
// its state into the themed content.
@Composable
fun AirPushApp(
    appContainer: AppContainer,
    homeViewModel: HomeViewModel,
    deviceViewModel: DeviceViewModel,
    deviceSettingsViewModel: DeviceSettingsViewModel,
    findViewModel: FindViewModel,
    transferViewModel: TransferViewModel,
    castViewModel: CastViewModel,
    touchViewModel: TouchViewModel,
    accountViewModel: AccountViewModel,
    privacyViewModel: PrivacyViewModel,
    shareViewModel: ShareViewModel,
    fleetViewModel: FleetViewModel,
    appUpdateViewModel: AppUpdateViewModel,
    initialGpsEnabled: Boolean,
    hasMapConsent: () -> Boolean,
    onMapConsentRequested: ((Boolean) -> Unit) -> Unit,
    onBluetoothRequested: (String, Boolean, (PrivacyPermissionCoordinator.Outcome) -> Unit) -> Unit,
    onUserConnectionRequested: (DeviceTarget) -> Unit,
    onRevokeFeatureConsents: () -> Unit,
    canRevokeFeatureConsents: Boolean,
    canClearLocalDeviceRecords: Boolean,
    privacyPublicationDetails: PrivacyPublicationDetails,
    pendingShareRequestId: Long?,
    onShareSelectionCancelled: (Long) -> Unit,
    onShareTargetSelected: (Long, DeviceTarget, Boolean) -> Unit,
    shouldRetainDeviceSelectionOnStop: () -> Boolean,
    onWifiRequested: (String, (PrivacyPermissionCoordinator.Outcome) -> Unit) -> Unit,
    onWifiPermissionCancelled: (String) -> Unit,
    onOpenSystemWifiSettings: () -> Unit,
    onGpsRequested: (String, Boolean, (PrivacyPermissionCoordinator.Outcome) -> Unit) -> Unit,
    onFindLocationPermissionRequested: (String, (Boolean) -> Unit) -> Unit,
    onFindLocationPermissionCancelled: (String) -> Unit,
    onStorageAccessReady: () -> Boolean,
    onStoragePermissionRequested: (String, (PrivacyPermissionCoordinator.Outcome) -> Unit) -> Unit,
    onOpenReceivedFile: (ReceivedFile) -> Unit,
    onShareReceivedFiles: (List<ReceivedFile>) -> Unit,
    onTransferFileSelected: () -> Unit,
    onCastMediaSelected: (String, String) -> Unit,
    onCastOnlineLink: (String) -> Unit,
    onOpenHotspotSettings: () -> Unit,
    onAccountLogoutRequested: () -> Unit,
    onHomeFailure: (String) -> Unit,
    controlAuthorizationPrompt: AirPushDeviceLink.AuthorizationPrompt?,
    onCancelControlAuthorization: (String) -> Unit,
    onHomeStatus: (String) -> Unit = {},
    systemCapabilityHost: SystemCapabilityHost? = null,
    onShowUserAgreement: () -> Unit = {},
    onShowPrivacyPolicy: () -> Unit = {},
    onShowPermissionStatus: () -> Unit = {},
    onClearLocalDeviceRecords: () -> Unit = {},
    onDeleteAccountRequested: (() -> Boolean) -> Unit = { _ -> },
    privacyUiHost: PrivacyUiHost? = null,
    onCreateDeviceShare: (String) -> Unit = {},
    onRequestCloudBinding: () -> Unit = {},
    pendingShareInviteToken: String? = null,
    onAcceptShareInvite: (String) -> Unit = {},
    onDismissShareInvite: () -> Unit = {},
    pendingFleetJoinToken: String? = null,
    onConfirmFleetJoin: (String) -> Unit = {},
    onDismissFleetJoin: () -> Unit = {},
    fleetJoinBlockedMessageRes: Int? = null,
    onDismissFleetJoinBlocked: () -> Unit = {},
    fleetAccessBlockedMessageRes: Int? = null,
    onDismissFleetAccessBlocked: () -> Unit = {},
    boundDeviceIdProvider: () -> String = ::shellDiagnosticsBoundDeviceId,
    phoneNameProvider: () -> String = { Build.MODEL },
    onOpenFleetMap: () -> Unit = {},
    onRefreshFleet: () -> Unit = {},
    onCreateFleet: (String) -> Unit = {},
    onLeaveFleet: () -> Unit = {},
    onInviteFleet: () -> Unit = {},
    rememberedDeviceNameProvider: () -> String = { "AutoBox" },
    onSendShareInvitation: (String) -> Unit = {},
    onCopyShareInvitation: (String) -> Unit = {},
    touchPadModeOrdinalProvider: () -> Int = { 0 },
    onTouchPadModeChanged: (Int) -> Unit = {},
) {
    // The theme is applied once, around the whole content call, so everything composed inside
    // AirPushAppLambda26 is under AirPushTheme.
    AirPushTheme {
        AirPushAppLambda26(
            appContainer = appContainer,
            homeViewModel = homeViewModel,
            deviceViewModel = deviceViewModel,
            deviceSettingsViewModel = deviceSettingsViewModel,
            transferViewModel = transferViewModel,
            castViewModel = castViewModel,
            onBluetoothRequested = onBluetoothRequested,
            onUserConnectionRequested = onUserConnectionRequested,
            onShareTargetSelected = onShareTargetSelected,
            onShareSelectionCancelled = onShareSelectionCancelled,
            pendingShareRequestId = pendingShareRequestId,
            shouldRetainDeviceSelectionOnStop = shouldRetainDeviceSelectionOnStop,
            accountViewModel = accountViewModel,
            privacyViewModel = privacyViewModel,
            shareViewModel = shareViewModel,
            fleetViewModel = fleetViewModel,
            appUpdateViewModel = appUpdateViewModel,
            onWifiPermissionCancelled = onWifiPermissionCancelled,
            onWifiRequested = onWifiRequested,
            onGpsRequested = onGpsRequested,
            initialGpsEnabled = initialGpsEnabled,
            onStorageAccessReady = onStorageAccessReady,
            onStoragePermissionRequested = onStoragePermissionRequested,
            onOpenReceivedFile = onOpenReceivedFile,
            onShareReceivedFiles = onShareReceivedFiles,
            onTransferFileSelected = onTransferFileSelected,
            onCastMediaSelected = onCastMediaSelected,
            onCastOnlineLink = onCastOnlineLink,
            onOpenHotspotSettings = onOpenHotspotSettings,
            onAccountLogoutRequested = onAccountLogoutRequested,
            onHomeFailure = onHomeFailure,
            onHomeStatus = onHomeStatus,
            systemCapabilityHost = systemCapabilityHost,
            onOpenSystemWifiSettings = onOpenSystemWifiSettings,
            touchViewModel = touchViewModel,
            findViewModel = findViewModel,
            controlAuthorizationPrompt = controlAuthorizationPrompt,
            onCancelControlAuthorization = onCancelControlAuthorization,
            hasMapConsent = hasMapConsent,
            onMapConsentRequested = onMapConsentRequested,
            onFindLocationPermissionRequested = onFindLocationPermissionRequested,
            onFindLocationPermissionCancelled = onFindLocationPermissionCancelled,
            onShowUserAgreement = onShowUserAgreement,
            onShowPrivacyPolicy = onShowPrivacyPolicy,
            onShowPermissionStatus = onShowPermissionStatus,
            onRevokeFeatureConsents = onRevokeFeatureConsents,
            canRevokeFeatureConsents = canRevokeFeatureConsents,
            canClearLocalDeviceRecords = canClearLocalDeviceRecords,
            privacyPublicationDetails = privacyPublicationDetails,
            onClearLocalDeviceRecords = onClearLocalDeviceRecords,
            onDeleteAccountRequested = onDeleteAccountRequested,
            privacyUiHost = privacyUiHost,
            onCreateDeviceShare = onCreateDeviceShare,
            onRequestCloudBinding = onRequestCloudBinding,
            onOpenFleetMap = onOpenFleetMap,
            onRefreshFleet = onRefreshFleet,
            onCreateFleet = onCreateFleet,
            onLeaveFleet = onLeaveFleet,
            onInviteFleet = onInviteFleet,
            pendingShareInviteToken = pendingShareInviteToken,
            onAcceptShareInvite = onAcceptShareInvite,
            onDismissShareInvite = onDismissShareInvite,
            pendingFleetJoinToken = pendingFleetJoinToken,
            onConfirmFleetJoin = onConfirmFleetJoin,
            onDismissFleetJoin = onDismissFleetJoin,
            fleetJoinBlockedMessageRes = fleetJoinBlockedMessageRes,
            onDismissFleetJoinBlocked = onDismissFleetJoinBlocked,
            fleetAccessBlockedMessageRes = fleetAccessBlockedMessageRes,
            onDismissFleetAccessBlocked = onDismissFleetAccessBlocked,
            boundDeviceIdProvider = boundDeviceIdProvider,
            phoneNameProvider = phoneNameProvider,
            rememberedDeviceNameProvider = rememberedDeviceNameProvider,
            onSendShareInvitation = onSendShareInvitation,
            onCopyShareInvitation = onCopyShareInvitation,
            touchPadModeOrdinalProvider = touchPadModeOrdinalProvider,
            onTouchPadModeChanged = onTouchPadModeChanged,
        )
    }
}
