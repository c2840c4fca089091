package com.brivaza.airpush.phone.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import com.brivaza.airpush.feature.cast.CastNowPlayingBar
import com.brivaza.airpush.feature.cast.CastUiState
import com.brivaza.airpush.feature.cast.CastViewModel
import com.brivaza.airpush.feature.device.DeviceSettingsViewModel
import com.brivaza.airpush.feature.device.DeviceViewModel
import com.brivaza.airpush.feature.device.FindViewModel
import com.brivaza.airpush.feature.home.HomeViewModel
import com.brivaza.airpush.feature.mine.AccountViewModel
import com.brivaza.airpush.feature.mine.AppUpdateViewModel
import com.brivaza.airpush.feature.mine.FeedbackViewModel
import com.brivaza.airpush.feature.mine.MineUiState
import com.brivaza.airpush.feature.mine.MineViewModel
import com.brivaza.airpush.feature.mine.PrivacyPublicationDetails
import com.brivaza.airpush.feature.mine.PrivacyViewModel
import com.brivaza.airpush.feature.mine.ShareViewModel
import com.brivaza.airpush.feature.touch.TouchViewModel
import com.brivaza.airpush.feature.transfer.HandwritingViewModel
import com.brivaza.airpush.feature.transfer.ReceiveRecordsViewModel

/**
 * Bottom area of the app: the cast now-playing bar stacked above the navigation bar, both shown
 * only when hasBottomBar is true.
 */
@Composable
private fun AirPushBottomBarContent(
    hasBottomBar: Boolean,
    castViewModel: CastViewModel,
    navController: NavHostController,
    currentRoute: String?,
    castUiStateDelegate: androidx.compose.runtime.State<CastUiState>,
) {
    // When hasBottomBar is false nothing is emitted, so the bottom slot has no height. This
    // matches the 0.dp bottom padding given to the NavHost.
    if (hasBottomBar) {
        Column {
            // The cast state's value is read here rather than by the caller. A cast state change
            // then recomposes only this bar content, not the whole screen that passed in the
            // State.
            CastNowPlayingBar(
                castUiStateDelegate.value,
                castViewModel::onAction,
            )
            // The navigation bar sits below the now-playing bar in the Column. currentRoute may be
            // null and is passed on as is.
            AirPushNavigationBar(navController, currentRoute)
        }
    }
}

/**
 * Hosts every screen destination and forwards the caller's view models, UI state delegates and
 * callbacks unchanged to addAirPushNavGraph. UI states arrive as State objects so each destination
 * reads the value itself.
 */
@Composable
private fun AirPushNavHostContent(
    navController: androidx.navigation.NavHostController,
    startDestination: String,
    hasBottomBar: Boolean,
    homeUiStateDelegate: androidx.compose.runtime.State<String?>,
    homeViewModel: HomeViewModel,
    deviceUiStateDelegate: androidx.compose.runtime.State<String?>,
    deviceViewModel: DeviceViewModel,
    deviceSettingsUiStateDelegate: androidx.compose.runtime.State<String?>,
    deviceSettingsViewModel: DeviceSettingsViewModel,
    findViewModel: FindViewModel,
    feedbackViewModel: FeedbackViewModel,
    feedbackLanguage: String?,
    onMapConsentRequested: (() -> Unit) -> Unit,
    onFindLocationPermissionRequested: (() -> Unit, () -> Unit) -> Unit,
    onFindLocationPermissionCancelled: (() -> Unit) -> Unit,
    resolvedMineUiState: MineUiState,
    mineViewModel: MineViewModel,
    accountUiStateDelegate: androidx.compose.runtime.State<String?>,
    accountViewModel: AccountViewModel,
    privacyUiStateDelegate: androidx.compose.runtime.State<String?>,
    privacyViewModel: PrivacyViewModel,
    shareUiStateDelegate: androidx.compose.runtime.State<String?>,
    shareViewModel: ShareViewModel,
    fleetUiStateDelegate: androidx.compose.runtime.State<String?>,
    appUpdateUiStateDelegate: androidx.compose.runtime.State<String?>,
    appUpdateViewModel: AppUpdateViewModel,
    loginAgreementChecked: androidx.compose.runtime.MutableState<Boolean>,
    registerAgreementChecked: androidx.compose.runtime.MutableState<Boolean>,
    onAccountLogoutRequested: () -> Unit,
    onShowUserAgreement: () -> Unit,
    onShowPrivacyPolicy: () -> Unit,
    onShowPermissionStatus: () -> Unit,
    onRevokeFeatureConsents: () -> Unit,
    canRevokeFeatureConsents: Boolean,
    canClearLocalDeviceRecords: Boolean,
    onDeleteAccountRequested: (String) -> Unit,
    privacyPublicationDetails: PrivacyPublicationDetails,
    onClearLocalDeviceRecords: () -> Unit,
    onCreateDeviceShare: (String) -> Unit,
    onRequestCloudBinding: () -> Unit,
    boundDeviceIdProvider: () -> String?,
    phoneNameProvider: () -> String,
    onOpenFleetMap: () -> Unit,
    onRefreshFleet: () -> Unit,
    onCreateFleet: (String) -> Unit,
    onLeaveFleet: () -> Unit,
    onInviteFleet: () -> Unit,
    receiveRecordsUiStateDelegate: androidx.compose.runtime.State<String?>,
    onOpenReceivedFile: (String) -> Unit,
    receiveRecordsViewModel: ReceiveRecordsViewModel,
    handwritingViewModel: HandwritingViewModel,
    touchViewModel: TouchViewModel,
    touchPadModeOrdinalProvider: () -> Int,
    onTouchPadModeChanged: (Int) -> Unit,
    latestDeviceSettingsEffect: androidx.compose.runtime.MutableState<String?>,
    deviceSettingsEffectSequence: androidx.compose.runtime.MutableState<Long>,
    isMapConsentGranted: androidx.compose.runtime.MutableState<Boolean>,
    connectionSelectedTarget: androidx.compose.runtime.MutableState<String?>,
    isMoreFeaturesDialogVisible: androidx.compose.runtime.MutableState<Boolean>,
    accountMessage: androidx.compose.runtime.MutableState<String?>,
    accountMessageIsError: androidx.compose.runtime.MutableState<Boolean>,
    registrationChallengeId: androidx.compose.runtime.MutableState<String?>,
    registrationResendAfterSeconds: androidx.compose.runtime.MutableState<Long>,
    isForgotResetLinkSent: androidx.compose.runtime.MutableState<Boolean>,
    isChangePasswordSubmitting: androidx.compose.runtime.MutableState<Boolean>,
    isChangePasswordLinkSent: androidx.compose.runtime.MutableState<Boolean>,
    changePasswordError: androidx.compose.runtime.MutableState<String?>,
    innerPadding: androidx.compose.foundation.layout.PaddingValues,
) {
    // Only the bottom inset of innerPadding is applied. Top and side insets are not applied here.
    // With the bar shown and a bottom inset of 80.dp, the NavHost stops 80.dp above the bottom
    // edge. Without the bar it gets 0.dp, so screens reach the bottom edge; this must stay in step
    // with the hasBottomBar check in AirPushBottomBarContent.
    val bottomPadding = if (hasBottomBar) innerPadding.calculateBottomPadding() else 0.dp
    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = Modifier
            .fillMaxSize()
            .padding(PaddingValues(bottom = bottomPadding)),
    ) {
        // The MutableState holders are passed in, not created per destination, so the caller owns
        // them. Their values, such as the pending registration challenge or the agreement
        // checkboxes, outlive navigation between destinations for as long as the caller keeps
        // them.
        addAirPushNavGraph(
            navController = navController,
            deviceViewModel = deviceViewModel,
            deviceSettingsViewModel = deviceSettingsViewModel,
            findViewModel = findViewModel,
            feedbackViewModel = feedbackViewModel,
            feedbackLanguage = feedbackLanguage,
            latestDeviceSettingsEffect = latestDeviceSettingsEffect,
            deviceSettingsEffectSequence = deviceSettingsEffectSequence,
            isMapConsentGranted = isMapConsentGranted,
            connectionSelectedTarget = connectionSelectedTarget,
            onMapConsentRequested = onMapConsentRequested,
            onFindLocationPermissionRequested = onFindLocationPermissionRequested,
            onFindLocationPermissionCancelled = onFindLocationPermissionCancelled,
            resolvedMineUiState = resolvedMineUiState,
            mineViewModel = mineViewModel,
            accountViewModel = accountViewModel,
            privacyViewModel = privacyViewModel,
            shareViewModel = shareViewModel,
            appUpdateViewModel = appUpdateViewModel,
            isMoreFeaturesDialogVisible = isMoreFeaturesDialogVisible,
            accountMessage = accountMessage,
            accountMessageIsError = accountMessageIsError,
            registrationChallengeId = registrationChallengeId,
            registrationResendAfterSeconds = registrationResendAfterSeconds,
            loginAgreementChecked = loginAgreementChecked,
            registerAgreementChecked = registerAgreementChecked,
            isForgotResetLinkSent = isForgotResetLinkSent,
            isChangePasswordSubmitting = isChangePasswordSubmitting,
            isChangePasswordLinkSent = isChangePasswordLinkSent,
            changePasswordError = changePasswordError,
            onAccountLogoutRequested = onAccountLogoutRequested,
            onShowUserAgreement = onShowUserAgreement,
            onShowPrivacyPolicy = onShowPrivacyPolicy,
            onShowPermissionStatus = onShowPermissionStatus,
            onRevokeFeatureConsents = onRevokeFeatureConsents,
            canRevokeFeatureConsents = canRevokeFeatureConsents,
            canClearLocalDeviceRecords = canClearLocalDeviceRecords,
            onDeleteAccountRequested = onDeleteAccountRequested,
            privacyPublicationDetails = privacyPublicationDetails,
            onClearLocalDeviceRecords = onClearLocalDeviceRecords,
            onCreateDeviceShare = onCreateDeviceShare,
            onRequestCloudBinding = onRequestCloudBinding,
            boundDeviceIdProvider = boundDeviceIdProvider,
            phoneNameProvider = phoneNameProvider,
            onOpenFleetMap = onOpenFleetMap,
            onRefreshFleet = onRefreshFleet,
            onCreateFleet = onCreateFleet,
            onLeaveFleet = onLeaveFleet,
            onInviteFleet = onInviteFleet,
            homeViewModel = homeViewModel,
            homeUiStateDelegate = homeUiStateDelegate,
            deviceUiStateDelegate = deviceUiStateDelegate,
            deviceSettingsUiStateDelegate = deviceSettingsUiStateDelegate,
            accountUiStateDelegate = accountUiStateDelegate,
            privacyUiStateDelegate = privacyUiStateDelegate,
            shareUiStateDelegate = shareUiStateDelegate,
            fleetUiStateDelegate = fleetUiStateDelegate,
            appUpdateUiStateDelegate = appUpdateUiStateDelegate,
            onOpenReceivedFile = onOpenReceivedFile,
            receiveRecordsViewModel = receiveRecordsViewModel,
            receiveRecordsUiStateDelegate = receiveRecordsUiStateDelegate,
            handwritingViewModel = handwritingViewModel,
            touchViewModel = touchViewModel,
            touchPadModeOrdinalProvider = touchPadModeOrdinalProvider,
            onTouchPadModeChanged = onTouchPadModeChanged,
        )
    }
}
