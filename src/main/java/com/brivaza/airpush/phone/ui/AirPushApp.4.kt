package com.brivaza.airpush.phone.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

import com.brivaza.airpush.core.designsystem.AirPushSecondaryPageStyle
import com.brivaza.airpush.feature.device.DeviceSettingsUiState
import com.brivaza.airpush.feature.device.DeviceSettingsViewModel
import com.brivaza.airpush.feature.device.DeviceUiState
import com.brivaza.airpush.feature.device.DeviceViewModel
import com.brivaza.airpush.feature.device.FindViewModel
import com.brivaza.airpush.feature.home.HomeScreen
import com.brivaza.airpush.feature.home.HomeUiState
import com.brivaza.airpush.feature.home.HomeViewModel
import com.brivaza.airpush.feature.mine.AccountUiState
import com.brivaza.airpush.feature.mine.AccountViewModel
import com.brivaza.airpush.feature.mine.AppUpdateUiState
import com.brivaza.airpush.feature.mine.AppUpdateViewModel
import com.brivaza.airpush.feature.mine.FeedbackViewModel
import com.brivaza.airpush.feature.mine.FleetUiState
import com.brivaza.airpush.feature.mine.MineUiState
import com.brivaza.airpush.feature.mine.MineViewModel
import com.brivaza.airpush.feature.mine.PrivacyPublicationDetails
import com.brivaza.airpush.feature.mine.PrivacyUiState
import com.brivaza.airpush.feature.mine.PrivacyViewModel
import com.brivaza.airpush.feature.mine.ShareUiState
import com.brivaza.airpush.feature.mine.ShareViewModel
import com.brivaza.airpush.feature.touch.TouchPadScreen
import com.brivaza.airpush.feature.touch.TouchUiAction
import com.brivaza.airpush.feature.touch.TouchViewModel
import com.brivaza.airpush.feature.transfer.HandwritingScreen
import com.brivaza.airpush.feature.transfer.HandwritingViewModel
import com.brivaza.airpush.feature.transfer.ReceiveRecordsUiState
import com.brivaza.airpush.feature.transfer.ReceiveRecordsViewModel

// Builds the navigation graph: wires each route to its screen, with its
// transitions and state.
private fun appNavGraph(
    navController: NavHostController,
    deviceViewModel: DeviceViewModel,
    deviceSettingsViewModel: DeviceSettingsViewModel,
    findViewModel: FindViewModel,
    feedbackViewModel: FeedbackViewModel,
    feedbackLanguage: String,
    latestDeviceSettingsEffect: MutableState<DeviceSettingsUiEffect?>,
    deviceSettingsEffectSequence: MutableState<Long>,
    isMapConsentGranted: MutableState<Boolean>,
    connectionSelectedTarget: MutableState<ConnectionDeviceTarget?>,
    onMapConsentRequested: (() -> Unit) -> Unit,
    onFindLocationPermissionRequested: (() -> Unit, () -> Unit) -> Unit,
    onFindLocationPermissionCancelled: (() -> Unit) -> Unit,
    resolvedMineUiState: MineUiState,
    mineViewModel: MineViewModel,
    accountViewModel: AccountViewModel,
    privacyViewModel: PrivacyViewModel,
    shareViewModel: ShareViewModel,
    appUpdateViewModel: AppUpdateViewModel,
    isMoreFeaturesDialogVisible: MutableState<Boolean>,
    accountMessage: MutableState<String?>,
    accountMessageIsError: MutableState<Boolean>,
    registrationChallengeId: MutableState<String?>,
    registrationResendAfterSeconds: MutableState<Int>,
    loginAgreementChecked: MutableState<Boolean>,
    registerAgreementChecked: MutableState<Boolean>,
    isForgotResetLinkSent: MutableState<Boolean>,
    isChangePasswordSubmitting: MutableState<Boolean>,
    isChangePasswordLinkSent: MutableState<Boolean>,
    changePasswordError: MutableState<String>,
    onAccountLogoutRequested: () -> Unit,
    onShowUserAgreement: () -> Unit,
    onShowPrivacyPolicy: () -> Unit,
    onShowPermissionStatus: () -> Unit,
    onRevokeFeatureConsents: () -> Unit,
    canRevokeFeatureConsents: Boolean,
    canClearLocalDeviceRecords: Boolean,
    onDeleteAccountRequested: (String?) -> Unit,
    privacyPublicationDetails: PrivacyPublicationDetails,
    onClearLocalDeviceRecords: () -> Unit,
    onCreateDeviceShare: (ShareSnapshot) -> Unit,
    onRequestCloudBinding: () -> Unit,
    boundDeviceIdProvider: () -> String,
    phoneNameProvider: () -> String,
    onOpenFleetMap: () -> Unit,
    onRefreshFleet: () -> Unit,
    onCreateFleet: (String) -> Unit,
    onLeaveFleet: () -> Unit,
    onInviteFleet: () -> Unit,
    homeViewModel: HomeViewModel,
    homeUiState: State<HomeUiState>,
    deviceUiState: State<DeviceUiState>,
    deviceSettingsUiState: State<DeviceSettingsUiState>,
    accountUiState: State<AccountUiState>,
    privacyUiState: State<PrivacyUiState>,
    shareUiState: State<ShareUiState>,
    fleetUiState: State<FleetUiState>,
    appUpdateUiState: State<AppUpdateUiState>,
    onOpenReceivedFile: (StoredReceivedFile) -> Unit,
    receiveRecordsViewModel: ReceiveRecordsViewModel,
    receiveRecordsUiState: State<ReceiveRecordsUiState>,
    handwritingViewModel: HandwritingViewModel,
    touchViewModel: TouchViewModel,
    touchPadModeOrdinalProvider: () -> Int,
    onTouchPadModeChanged: (Int) -> Unit,
): NavGraphBuilder.() -> Unit = {
    composable(
        route = "home",
        enterTransition = {
            if (isSecondaryPageRoute(initialState.destination.route)) {
                // Coming back to home from a secondary page is animated as a pop, which matches
                // the secondary page's exit. A null result leaves the NavHost's default transition
                // in place.
                AirPushSecondaryPageStyle.popEnterTransition()
            } else {
                null
            }
        },
        exitTransition = {
            if (isSecondaryPageRoute(targetState.destination.route)) {
                // Leaving home for a secondary page uses the secondary style's exit. Home's exit
                // then pairs with that page's enter.
                AirPushSecondaryPageStyle.exitTransition()
            } else {
                // Any other target uses the NavHost default.
                null
            }
        },
        popEnterTransition = {
            if (isSecondaryPageRoute(initialState.destination.route)) {
                // This repeats the enterTransition rule. Home therefore looks the same whether it
                // is re-entered by a pop or by a forward navigation from a secondary page.
                AirPushSecondaryPageStyle.popEnterTransition()
            } else {
                null
            }
        },
    ) {
        // The state is read inside this destination's content. Home state changes then recompose
        // this screen and not the graph builder.
        val state = homeUiState.value
        HomeScreen(
            state = state,
            onAction = homeViewModel::onAction,
            modifier = Modifier.fillMaxSize(),
        )
    }
    deviceNavGraph(
        navController = navController,
        deviceUiState = deviceUiState.value,
        isWifiConnected = homeUiState.value.isWifiConnected,
        deviceViewModel = deviceViewModel,
        deviceSettingsUiState = deviceSettingsUiState.value,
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
    )
    mineNavGraph(
        navController = navController,
        state = resolvedMineUiState,
        mineViewModel = mineViewModel,
        accountUiState = accountUiState.value,
        accountViewModel = accountViewModel,
        privacyUiState = privacyUiState.value,
        privacyViewModel = privacyViewModel,
        shareUiState = shareUiState.value,
        shareViewModel = shareViewModel,
        fleetUiState = fleetUiState.value,
        feedbackViewModel = feedbackViewModel,
        feedbackLanguage = feedbackLanguage,
        appUpdateUiState = appUpdateUiState.value,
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
    )
    secondaryComposable("receive_records", emptyList()) {
        // Passes this destination's receiver scope and its back stack entry through, so the
        // records screen can use them for its own animation and entry-scoped state.
        receiveRecordsScreen(
            navController = navController,
            onOpenReceivedFile = onOpenReceivedFile,
            receiveRecordsViewModel = receiveRecordsViewModel,
            receiveRecordsUiState = receiveRecordsUiState,
            scope = this@secondaryComposable,
            entry = it,
        )
    }
    secondaryComposable("handwriting", emptyList()) {
        // Collection follows the lifecycle of this destination, so it pauses while the page is not
        // at least started and resumes when it returns.
        val state = handwritingViewModel.uiState.collectAsStateWithLifecycle()
        HandwritingScreen(
            onBackClick = { navController.popBackStack() },
            onSettingsClick = { navController.popBackStack() },
            onSend = handwritingViewModel::send,
            isSending = state.value.isSending,
            modifier = Modifier.fillMaxSize(),
        )
    }
    secondaryComposable("touch_pad", emptyList()) {
        // Keyed on Unit, so Enter fires once when this route enters composition and Leave fires
        // once when it leaves, whether it is popped or covered by another page. Every Enter is
        // therefore paired with one Leave; a changing key would send extra Leave/Enter pairs.
        DisposableEffect(Unit) {
            touchViewModel.onAction(TouchUiAction.Enter)
            onDispose {
                touchViewModel.onAction(TouchUiAction.Leave)
            }
        }
        // initialMode is read from the provider each time the screen is composed, and changes are
        // reported through onTouchPadModeChanged. The selected mode is kept outside this screen,
        // so it survives the screen leaving composition.
        TouchPadScreen(
            onGesture = { gesture -> touchViewModel.onAction(TouchUiAction.SendGesture(gesture)) },
            modifier = Modifier.fillMaxSize(),
            initialMode = touchPadModeOrdinalProvider(),
            onModeChanged = onTouchPadModeChanged,
        )
    }
}
