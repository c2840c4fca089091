package com.brivaza.airpush.phone.ui

import android.util.Log
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.devicelink.AirPushDeviceLink
import com.brivaza.airpush.feature.cast.CastPlaybackBottomSheet
import com.brivaza.airpush.feature.cast.CastViewModel
import com.brivaza.airpush.feature.cast.PhoneCastBottomSheet
import com.brivaza.airpush.feature.cast.PhoneCastSheetDestination
import com.brivaza.airpush.feature.device.DeviceSettingsViewModel
import com.brivaza.airpush.feature.device.DeviceSwitchBottomSheet
import com.brivaza.airpush.feature.device.DeviceUiAction
import com.brivaza.airpush.feature.device.DeviceViewModel
import com.brivaza.airpush.feature.device.DisconnectConfirmDialog
import com.brivaza.airpush.feature.device.DisconnectSuccessDialog
import com.brivaza.airpush.feature.device.FindUiAction
import com.brivaza.airpush.feature.device.FindViewModel
import com.brivaza.airpush.feature.home.HomeEffect
import com.brivaza.airpush.feature.home.HomeUiAction
import com.brivaza.airpush.feature.home.HomeViewModel
import com.brivaza.airpush.feature.mine.AccountViewModel
import com.brivaza.airpush.feature.mine.AppUpdatePhase
import com.brivaza.airpush.feature.mine.AppUpdateViewModel
import com.brivaza.airpush.feature.mine.FeedbackViewModel
import com.brivaza.airpush.feature.mine.FeedbackViewModelFactory
import com.brivaza.airpush.feature.mine.FleetViewModel
import com.brivaza.airpush.feature.mine.MineViewModel
import com.brivaza.airpush.feature.mine.MoreFeaturesDialog
import com.brivaza.airpush.feature.mine.MoreFeaturesDialogAction
import com.brivaza.airpush.feature.mine.MoreFeaturesStyleDialog
import com.brivaza.airpush.feature.mine.NewVersionBottomSheet
import com.brivaza.airpush.feature.mine.PrivacyPublicationDetails
import com.brivaza.airpush.feature.mine.PrivacyViewModel
import com.brivaza.airpush.feature.mine.ShareInvitationDialog
import com.brivaza.airpush.feature.mine.ShareUiAction
import com.brivaza.airpush.feature.mine.ShareViewModel
import com.brivaza.airpush.feature.networkshare.EnableHotspotDialog
import com.brivaza.airpush.feature.touch.TouchViewModel
import com.brivaza.airpush.feature.transfer.FileTransferBottomSheet
import com.brivaza.airpush.feature.transfer.FileTransferSheetDestination
import com.brivaza.airpush.feature.transfer.HandwritingEffect
import com.brivaza.airpush.feature.transfer.HandwritingViewModel
import com.brivaza.airpush.feature.transfer.HandwritingViewModelFactory
import com.brivaza.airpush.feature.transfer.ReceiveRecordsEffect
import com.brivaza.airpush.feature.transfer.ReceiveRecordsViewModel
import com.brivaza.airpush.feature.transfer.ReceiveRecordsViewModelFactory
import com.brivaza.airpush.feature.transfer.SendTextDialog
import com.brivaza.airpush.feature.transfer.TransferUiAction
import com.brivaza.airpush.feature.transfer.TransferViewModel
import com.brivaza.airpush.phone.R
import com.brivaza.airpush.phone.di.AppContainer
import com.brivaza.airpush.phone.host.SystemCapabilityHost
import java.util.Locale
import com.brivaza.airpush.feature.cast.R as CastR
import com.brivaza.airpush.feature.device.R as DeviceR
import com.brivaza.airpush.feature.home.R as HomeR
import com.brivaza.airpush.feature.transfer.R as TransferR

/**
 * Routes a signed-out user may stay on. The redirect effect sends everything else to "login", and
 * these routes never get immersive system bars.
 */
private val unauthenticatedRoutes = setOf("login", "register", "forgot_password")
/**
 * Bottom-bar tab routes. Like the account routes, they keep normal system bars.
 */
private val topRoutes = setOf("home", "device", "mine")

@Composable
fun AirPushApp(
    appContainer: AppContainer,
    homeViewModel: HomeViewModel,
    deviceViewModel: DeviceViewModel,
    deviceSettingsViewModel: DeviceSettingsViewModel,
    transferViewModel: TransferViewModel,
    castViewModel: CastViewModel,
    onBluetoothRequested: (DeviceTarget, Long?, Long?) -> Unit,
    onUserConnectionRequested: (DeviceTarget) -> Unit,
    onShareTargetSelected: (DeviceTarget, Long?, Long?) -> Unit,
    onShareSelectionCancelled: (Long) -> Unit,
    pendingShareRequestId: Long?,
    shouldRetainDeviceSelectionOnStop: () -> Boolean,
    accountViewModel: AccountViewModel,
    privacyViewModel: PrivacyViewModel,
    shareViewModel: ShareViewModel,
    fleetViewModel: FleetViewModel,
    appUpdateViewModel: AppUpdateViewModel,
    onWifiPermissionCancelled: (Long) -> Unit,
    onWifiRequested: (Long, () -> Unit) -> Unit,
    initialGpsEnabled: Boolean,
    systemCapabilityHost: SystemCapabilityHost,
    onOpenSystemWifiSettings: () -> Unit,
    onGpsRequested: (Int, () -> Unit, () -> Unit) -> Unit,
    onStorageAccessReady: () -> Unit,
    onHomeFailure: (String) -> Unit,
    onHomeStatus: (String) -> Unit,
    onShareReceivedFiles: (List<String>) -> Unit,
    onStoragePermissionRequested: (() -> Unit, () -> Unit) -> Unit,
    privacyUiHost: PrivacyUiHost?,
    pendingShareInviteToken: String?,
    pendingFleetJoinToken: String?,
    fleetJoinBlockedMessageRes: Int?,
    fleetAccessBlockedMessageRes: Int?,
    onTransferFileSelected: () -> Unit,
    onCastMediaSelected: (PhoneCastSheetDestination, (String) -> Unit) -> Unit,
    onCastOnlineLink: (String) -> Unit,
    onOpenHotspotSettings: () -> Unit,
    findViewModel: FindViewModel,
    controlAuthorizationPrompt: AirPushDeviceLink.AuthorizationPrompt?,
    hasMapConsent: () -> Boolean,
    onMapConsentRequested: (Boolean) -> Unit,
    onFindLocationPermissionRequested: (Int, String) -> Unit,
    onFindLocationPermissionCancelled: (Boolean) -> Unit,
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
    onCreateDeviceShare: (String) -> Unit,
    onRequestCloudBinding: () -> Unit,
    boundDeviceIdProvider: () -> String?,
    phoneNameProvider: () -> String,
    onOpenFleetMap: () -> Unit,
    onRefreshFleet: () -> Unit,
    onCreateFleet: (String) -> Unit,
    onLeaveFleet: () -> Unit,
    onInviteFleet: () -> Unit,
    onOpenReceivedFile: (String) -> Unit,
    touchViewModel: TouchViewModel,
    touchPadModeOrdinalProvider: () -> Int?,
    onTouchPadModeChanged: (Int) -> Unit,
    rememberedDeviceNameProvider: () -> String?,
    onSendShareInvitation: (String) -> Unit,
    onCopyShareInvitation: (String) -> Unit,
    onAcceptShareInvite: (String) -> Unit,
    onDismissShareInvite: () -> Unit,
    onConfirmFleetJoin: (String) -> Unit,
    onDismissFleetJoin: () -> Unit,
    onDismissFleetJoinBlocked: () -> Unit,
    onDismissFleetAccessBlocked: () -> Unit,
    onCancelControlAuthorization: (AirPushDeviceLink.AuthorizationPrompt) -> Unit,
) {
    var isStoragePermissionDialogVisible by remember { mutableStateOf(false) }
    var isDevicePickerVisible by remember { mutableStateOf(false) }
    // Token bumped on every picker open, close or connection start. A picker sheet or switch
    // dialog snapshots it when composed, and its callbacks do nothing once the live value has
    // moved on.
    var devicePickerGeneration by remember { mutableStateOf(0L) }
    // Request ids the open picker holds. Whoever clears them must first cancel them, or hand them
    // on to a pending switch or a connection.
    var devicePickerShareRequestId by remember { mutableStateOf<Long?>(null) }
    var devicePickerWifiSelectionRequestId by remember { mutableStateOf<Long?>(null) }
    var pendingSwitchShareRequestId by remember { mutableStateOf<Long?>(null) }
    var pendingSwitchWifiSelectionRequestId by remember { mutableStateOf<Long?>(null) }
    var lastRequestedShareRequestId by remember { mutableStateOf<Long?>(null) }
    var lastRequestedWifiSelectionRequestId by remember { mutableStateOf<Long?>(null) }
    var pendingSwitchTarget by remember { mutableStateOf<DeviceTarget?>(null) }
    var identityFailureTarget by remember { mutableStateOf<DeviceTarget?>(null) }
    var identityFailureCode by remember { mutableStateOf<String?>(null) }
    var lastRequestedTarget by remember { mutableStateOf<DeviceTarget?>(null) }
    var targetRequestGeneration by remember { mutableStateOf(0L) }
    var isFileTransferSheetVisible by remember { mutableStateOf(false) }
    var isPhoneCastSheetVisible by remember { mutableStateOf(false) }
    var isCastOnlineLinkDialogVisible by remember { mutableStateOf(false) }
    var castOnlineLinkDraft by remember { mutableStateOf("") }
    var isEnableHotspotDialogVisible by remember { mutableStateOf(false) }
    val isChangePasswordSubmitting = remember { mutableStateOf(false) }
    val isChangePasswordLinkSent = remember { mutableStateOf(false) }
    val changePasswordError = remember { mutableStateOf<String?>(null) }
    val isMoreFeaturesDialogVisible = remember { mutableStateOf(false) }
    val showDisconnectDialog = remember { mutableStateOf(false) }
    val showDisconnectSuccessDialog = remember { mutableStateOf(false) }
    // Seeded once from hasMapConsent() on first composition. Later it changes only through the nav
    // host or a consent revoke.
    val isMapConsentGranted = remember { mutableStateOf(hasMapConsent()) }
    val accountMessage = remember { mutableStateOf<String?>(null) }
    val accountMessageIsError = remember { mutableStateOf(false) }
    val registrationChallengeId = remember { mutableStateOf<String?>(null) }
    val registrationResendAfterSeconds = remember { mutableStateOf(0L) }
    // Saveable, unlike the neighbouring flags, so the agreement checkboxes survive configuration
    // changes.
    val loginAgreementChecked = rememberSaveable { mutableStateOf(false) }
    val registerAgreementChecked = rememberSaveable { mutableStateOf(false) }
    val isForgotResetLinkSent = remember { mutableStateOf(false) }
    val connectionSelectedTarget = remember { mutableStateOf<DeviceTarget?>(null) }
    val latestDeviceSettingsEffect = remember { mutableStateOf<com.brivaza.airpush.feature.device.DeviceSettingsEffect?>(null) }
    val deviceSettingsEffectSequence = remember { mutableStateOf(0) }
    // viewModel() returns the instance already in the current ViewModelStoreOwner. The factory is
    // used only when none exists yet.
    val handwritingViewModel =
        viewModel<HandwritingViewModel>(
            factory = HandwritingViewModelFactory(
                appContainer.sendHandwritingWithFallbackUseCase,
            ),
        )
    val receiveRecordsViewModel =
        viewModel<ReceiveRecordsViewModel>(
            factory = ReceiveRecordsViewModelFactory(
                appContainer.loadReceivedFilesUseCase,
                appContainer.deleteReceivedFilesUseCase,
            ),
        )
    val feedbackViewModel =
        viewModel<FeedbackViewModel>(
            factory = FeedbackViewModelFactory(
                appContainer.submitAppFeedbackUseCase,
                appContainer.prepareFeedbackAttachmentUseCase,
            ),
        )
    val mineViewModel =
        viewModel<MineViewModel>(
            factory =
                viewModelFactory {
                    initializer { MineViewModel(appContainer.observeAccountSessionUseCase) }
                },
        )
    val homeUiState by homeViewModel.uiState.collectAsStateWithLifecycle()
    val deviceUiState by deviceViewModel.uiState.collectAsStateWithLifecycle()
    val deviceSettingsUiState by deviceSettingsViewModel.uiState.collectAsStateWithLifecycle()
    val mineUiState by mineViewModel.uiState.collectAsStateWithLifecycle()
    val transferUiState by transferViewModel.uiState.collectAsStateWithLifecycle()
    val castUiState by castViewModel.uiState.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Starts a connection to target and consumes the request ids. The picker generation is bumped
    // so an open picker's callbacks go stale. The target and ids are recorded so an
    // identity-failure dialog can retry with the same ids.
    val beginTargetConnection: (DeviceTarget, Long?, Long?) -> Unit = { target, shareRequestId, wifiSelectionRequestId ->
        isDevicePickerVisible = false
        devicePickerGeneration += 1
        targetRequestGeneration += 1
        lastRequestedTarget = target
        lastRequestedShareRequestId = shareRequestId
        lastRequestedWifiSelectionRequestId = wifiSelectionRequestId
        if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            // The screen is no longer visible, so release the pending selections instead of connecting.
            shareRequestId?.let(onShareSelectionCancelled)
            // Called even with a null id; the view model receives the nullable value as is.
            homeViewModel.cancelWifiTargetSelection(wifiSelectionRequestId)
        } else {
            // A share request reports its chosen target to the share flow. Only a plain selection
            // counts as a user-initiated connection.
            if (shareRequestId != null) {
                onShareTargetSelected(target, shareRequestId, wifiSelectionRequestId)
            } else {
                onUserConnectionRequested(target)
            }
            deviceViewModel.onAction(DeviceUiAction.SwitchRequested(target))
            // Bluetooth is requested after the view model has been told about the switch, with the
            // same request ids.
            onBluetoothRequested(target, shareRequestId, wifiSelectionRequestId)
        }
    }
    // Entry point for picker and effect selections. The picker's ids are cleared first because
    // ownership moves either to the pending switch dialog or straight to beginTargetConnection.
    val requestTargetConnection: (DeviceTarget, Long?, Long?) -> Unit = { target, shareRequestId, wifiSelectionRequestId ->
        isDevicePickerVisible = false
        devicePickerShareRequestId = null
        devicePickerWifiSelectionRequestId = null
        devicePickerGeneration += 1
        val isTransferring = transferViewModel.uiState.value.isSendingText ||
            transferViewModel.uiState.value.isSendingWebLink ||
            castViewModel.uiState.value.isCasting
        val selectedTarget = deviceViewModel.uiState.value.selectedTarget
        if (isTransferring && selectedTarget != null && selectedTarget != target) {
            // Ask before a switch interrupts a running transfer or cast.
            pendingSwitchTarget = target
            // Held until the switch dialog confirms or dismisses. Dismissal cancels them.
            pendingSwitchShareRequestId = shareRequestId
            pendingSwitchWifiSelectionRequestId = wifiSelectionRequestId
        } else {
            beginTargetConnection(target, shareRequestId, wifiSelectionRequestId)
        }
    }
    // Opens the picker for the given request ids. Ids the previous picker held are cancelled only
    // if they differ from the new ones, so reopening with the same share or Wi-Fi request keeps it
    // alive.
    val openDevicePicker: (Long?, Long?) -> Unit = { shareRequestId, wifiSelectionRequestId ->
        devicePickerShareRequestId?.takeIf { it != shareRequestId }?.let(onShareSelectionCancelled)
        devicePickerWifiSelectionRequestId?.takeIf { it != wifiSelectionRequestId }?.let {
            homeViewModel.cancelWifiTargetSelection(it)
        }
        pendingSwitchTarget = null
        pendingSwitchShareRequestId = null
        pendingSwitchWifiSelectionRequestId = null
        devicePickerShareRequestId = shareRequestId
        devicePickerWifiSelectionRequestId = wifiSelectionRequestId
        devicePickerGeneration += 1
        isDevicePickerVisible = true
        deviceViewModel.onAction(DeviceUiAction.SwitchDiscoveryOpened(shareRequestId, wifiSelectionRequestId))
    }
    // The LaunchedEffect below outlives recompositions. Reading through this state makes it call
    // the current lambda, not the one captured at launch.
    val latestOpenDevicePicker by rememberUpdatedState(openDevicePicker)

    // Reruns when the home request flag or the pending share id changes. It acknowledges the
    // request before opening, and skips if a picker is already showing.
    LaunchedEffect(homeUiState.isDevicePickerRequested, pendingShareRequestId) {
        if (homeUiState.isDevicePickerRequested && !isDevicePickerVisible) {
            homeViewModel.onAction(HomeUiAction.DevicePickerShown)
            latestOpenDevicePicker(pendingShareRequestId, null)
        }
    }
    // Keyed on the lifecycle owner. A new owner removes the old observer before a new one is
    // added, so events are never handled twice.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // The device view model is active only between resume and stop.
                Lifecycle.Event.ON_RESUME -> {
                    deviceViewModel.onSceneActiveChanged(isActive = true)
                }
                Lifecycle.Event.ON_STOP -> {
                    deviceViewModel.onSceneActiveChanged(isActive = false)
                    // On stop the picker is torn down and its request ids cancelled, unless the
                    // host asks to keep the selection across the stop.
                    if (isDevicePickerVisible && !shouldRetainDeviceSelectionOnStop()) {
                        devicePickerShareRequestId?.let(onShareSelectionCancelled)
                        // The Wi-Fi id may be null here. It is passed as is, as in the other
                        // cancel paths.
                        homeViewModel.cancelWifiTargetSelection(devicePickerWifiSelectionRequestId)
                        isDevicePickerVisible = false
                        devicePickerShareRequestId = null
                        devicePickerWifiSelectionRequestId = null
                        // The bump makes any callback from the closed sheet a no-op.
                        devicePickerGeneration += 1
                    }
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Keyed on the failure code, so the same code twice in a row does not reopen the dialog. Only
    // codes starting with "bluetooth_identity" count, and only when a target was requested in this
    // composition.
    LaunchedEffect(deviceUiState.failureCode) {
        val failureCode = deviceUiState.failureCode
        val target = lastRequestedTarget
        if (failureCode != null && failureCode.startsWith("bluetooth_identity") && target != null) {
            identityFailureTarget = target
            identityFailureCode = failureCode
        }
    }
    val receiveRecordsUiState by receiveRecordsViewModel.uiState.collectAsStateWithLifecycle()
    val accountUiState by accountViewModel.uiState.collectAsStateWithLifecycle()
    val mineSession = accountUiState.session
    val resolvedMineUiState =
        mineUiState.copy(
            isAccountLoggedIn = mineSession != null,
            displayName = mineSession?.displayName?.takeIf { it.isNotBlank() }
                ?: mineSession?.email?.takeIf { it.isNotBlank() },
            subtitle = mineSession?.email?.takeIf { it.isNotBlank() },
            avatarUrl = mineSession?.avatarUrl?.takeIf { it.isNotBlank() },
        )
    val privacyUiState by privacyViewModel.uiState.collectAsStateWithLifecycle()
    // Runs when revoking turns true. It drops every pending device selection, bumps both
    // generations so outstanding callbacks go stale, and closes the transfer, cast and hotspot
    // surfaces.
    LaunchedEffect(privacyUiState.isRevokingConsents) {
        if (privacyUiState.isRevokingConsents) {
            // Revoking consents drops every pending device request and open sheet.
            isMapConsentGranted.value = false
            devicePickerGeneration += 1
            targetRequestGeneration += 1
            isDevicePickerVisible = false
            devicePickerShareRequestId = null
            devicePickerWifiSelectionRequestId = null
            pendingSwitchTarget = null
            pendingSwitchShareRequestId = null
            pendingSwitchWifiSelectionRequestId = null
            lastRequestedTarget = null
            lastRequestedShareRequestId = null
            lastRequestedWifiSelectionRequestId = null
            isFileTransferSheetVisible = false
            isPhoneCastSheetVisible = false
            isCastOnlineLinkDialogVisible = false
            isEnableHotspotDialogVisible = false
        }
    }
    val shareUiState by shareViewModel.uiState.collectAsStateWithLifecycle()
    val fleetUiState by fleetViewModel.uiState.collectAsStateWithLifecycle()
    val appUpdateUiState by appUpdateViewModel.uiState.collectAsStateWithLifecycle()
    // Any "zh" locale, regional or not, maps to "zh-CN". Every other language maps to "en-US".
    val feedbackLanguage = if (Locale.getDefault().language.equals("zh", ignoreCase = true)) {
        "zh-CN"
    } else {
        "en-US"
    }
    AccountEffectCollector(
        accountViewModel = accountViewModel,
        isChangePasswordSubmitting = isChangePasswordSubmitting,
        isChangePasswordLinkSent = isChangePasswordLinkSent,
        changePasswordError = changePasswordError,
        isForgotResetLinkSent = isForgotResetLinkSent,
        accountMessage = accountMessage,
        accountMessageIsError = accountMessageIsError,
        registrationChallengeId = registrationChallengeId,
        registrationResendAfterSeconds = registrationResendAfterSeconds,
    )
    val navController = rememberNavController()
    // Fixed at first composition from the session at that moment. Later sign-in or sign-out is
    // handled by the redirect effect, not by changing the start destination.
    val startDestination = remember {
        if (accountViewModel.uiState.value.session == null) "login" else "home"
    }
    // Wi-Fi requests are handled only while at least STARTED. repeatOnLifecycle cancels the
    // collection below STARTED and restarts it on return.
    LaunchedEffect(homeViewModel, lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            homeViewModel.wifiRequests.collect { requestId ->
                onWifiRequested(requestId) { onWifiPermissionCancelled(requestId) }
            }
        }
    }
    // The current GPS state is pushed before effects are collected. A change in initialGpsEnabled
    // restarts the block and pushes the new value again.
    LaunchedEffect(homeViewModel, initialGpsEnabled) {
        homeViewModel.onGpsAvailabilityChanged(initialGpsEnabled)
        homeViewModel.effects.collect { effect ->
            when (effect) {
                is HomeEffect.Navigate -> navController.navigate(effect.route)
                is HomeEffect.Failure -> onHomeFailure(effect.message)
                is HomeEffect.Status -> onHomeStatus(effect.message)
                is HomeEffect.RequestGps -> onGpsRequested(
                    effect.reasonRes,
                    { homeViewModel.onGpsAvailabilityChanged(systemCapabilityHost.isGpsEnabled()) },
                    { homeViewModel.onGpsAvailabilityChanged(false) },
                )
                HomeEffect.OpenSystemWifiSettings -> onOpenSystemWifiSettings()
                HomeEffect.StorageAccessReady -> onStorageAccessReady()
                // Effects that only toggle local UI flags; the matching surfaces are drawn below
                // the Scaffold.
                HomeEffect.ShowStoragePermission -> isStoragePermissionDialogVisible = true
                HomeEffect.ShowFileTransferSheet -> isFileTransferSheetVisible = true
                HomeEffect.ShowPhoneCastSheet -> isPhoneCastSheetVisible = true
                HomeEffect.ShowEnableHotspot -> isEnableHotspotDialogVisible = true
            }
        }
    }
    // Effects from the device view model open the picker and request connections with no share or
    // Wi-Fi ids attached.
    DeviceEffectCollector(
        deviceViewModel,
        deviceSettingsViewModel,
        navController,
        onBluetoothRequested,
        { openDevicePicker(null, null) },
        { target -> requestTargetConnection(target, null, null) },
        showDisconnectDialog,
        showDisconnectSuccessDialog,
        latestDeviceSettingsEffect,
        deviceSettingsEffectSequence,
    )
    // Resolved during composition because stringResource is composable. The long-running collector
    // below reads it through rememberUpdatedState, so it follows locale changes.
    val handwritingSentMessage = stringResource(R.string.touch_handwriting_sent)
    val onHandwritingSent by rememberUpdatedState({ onHomeStatus(handwritingSentMessage) })
    LaunchedEffect(handwritingViewModel) {
        handwritingViewModel.effects.collect { effect ->
            when (effect) {
                HandwritingEffect.Sent -> onHandwritingSent()
                is HandwritingEffect.Failed -> onHomeFailure(effect.message)
            }
        }
    }
    LaunchedEffect(receiveRecordsViewModel) {
        receiveRecordsViewModel.effects.collect { effect ->
            when (effect) {
                is ReceiveRecordsEffect.Share -> onShareReceivedFiles(effect.files)
                is ReceiveRecordsEffect.Failed -> onHomeFailure(effect.message)
            }
        }
    }
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Before the first back-stack entry exists, the start destination stands in as the current
    // route.
    val currentRoute = navBackStackEntry?.destination?.route ?: startDestination
    // Keyed on account id and route, so it reruns on sign-in, sign-out, account change and
    // navigation. popUpTo the graph with inclusive clears the whole stack, so Back cannot return
    // across the sign-in boundary.
    LaunchedEffect(accountUiState.session?.accountId, currentRoute) {
        // Keep signed-out users on the account screens and signed-in users off them.
        val isSignedIn = accountUiState.session != null
        if (!isSignedIn && currentRoute !in unauthenticatedRoutes) {
            navController.navigate("login") {
                popUpTo(navController.graph.id) { inclusive = true }
                launchSingleTop = true
            }
        } else if (isSignedIn && currentRoute in unauthenticatedRoutes) {
            navController.navigate("home") {
                popUpTo(navController.graph.id) { inclusive = true }
                launchSingleTop = true
            }
        }
    }
    // Shown only when signed in and not on a detail or account screen. "privacy_document/{type}"
    // is listed as the route pattern because destination.route holds the template, not the
    // filled-in path.
    val hasBottomBar =
        accountUiState.session != null &&
            currentRoute !in setOf(
                "handwriting",
                "privacy",
                "privacy_document/{type}",
                "privacy_app_permissions",
                "receive_records",
                "login",
                "register",
                "forgot_password",
                "profile",
                "change_password",
                "app_update",
                "feedback",
                "device_detail",
                "device_settings",
                "device_feedback_log",
                "device_firmware_update",
                "find_device",
                "unbind_device",
                "connection_method",
                "device_share",
                "my_shares",
                "cloud",
                "fleet",
            )
    LaunchedEffect(currentRoute) {
        Log.i("AirPushApp", "event=route_changed route=$currentRoute")
    }
    // Immersive bars on every route except the tabs and the account screens.
    AirPushImmersiveSystemBars(currentRoute !in topRoutes && currentRoute !in unauthenticatedRoutes)
    Scaffold(
        bottomBar = {
            if (hasBottomBar) {
                AirPushBottomBar(
                    currentRoute = currentRoute,
                    castUiState = castUiState,
                    onCastAction = castViewModel::onAction,
                    onNavigate = { route ->
                        navController.navigate(route) {
                            // Tab switches pop back to the start destination while saving state,
                            // then restore the target tab's saved stack. Each tab keeps its own
                            // history, and reselecting a tab does not stack a duplicate.
                            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                )
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { paddingValues ->
        AirPushNavHost(
            navController = navController,
            startDestination = startDestination,
            hasBottomBar = hasBottomBar,
            homeUiState = homeUiState,
            homeViewModel = homeViewModel,
            deviceUiState = deviceUiState,
            deviceViewModel = deviceViewModel,
            deviceSettingsUiState = deviceSettingsUiState,
            deviceSettingsViewModel = deviceSettingsViewModel,
            findViewModel = findViewModel,
            feedbackViewModel = feedbackViewModel,
            feedbackLanguage = feedbackLanguage,
            onMapConsentRequested = onMapConsentRequested,
            onFindLocationPermissionRequested = onFindLocationPermissionRequested,
            onFindLocationPermissionCancelled = onFindLocationPermissionCancelled,
            mineUiState = resolvedMineUiState,
            mineViewModel = mineViewModel,
            accountUiState = accountUiState,
            accountViewModel = accountViewModel,
            privacyUiState = privacyUiState,
            privacyViewModel = privacyViewModel,
            shareUiState = shareUiState,
            shareViewModel = shareViewModel,
            fleetUiState = fleetUiState,
            appUpdateUiState = appUpdateUiState,
            appUpdateViewModel = appUpdateViewModel,
            loginAgreementChecked = loginAgreementChecked,
            registerAgreementChecked = registerAgreementChecked,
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
            receiveRecordsUiState = receiveRecordsUiState,
            onOpenReceivedFile = onOpenReceivedFile,
            receiveRecordsViewModel = receiveRecordsViewModel,
            handwritingViewModel = handwritingViewModel,
            touchViewModel = touchViewModel,
            touchPadModeOrdinalProvider = touchPadModeOrdinalProvider,
            onTouchPadModeChanged = onTouchPadModeChanged,
            latestDeviceSettingsEffect = latestDeviceSettingsEffect,
            deviceSettingsEffectSequence = deviceSettingsEffectSequence,
            isMapConsentGranted = isMapConsentGranted,
            connectionSelectedTarget = connectionSelectedTarget,
            isMoreFeaturesDialogVisible = isMoreFeaturesDialogVisible,
            accountMessage = accountMessage,
            accountMessageIsError = accountMessageIsError,
            registrationChallengeId = registrationChallengeId,
            registrationResendAfterSeconds = registrationResendAfterSeconds,
            isForgotResetLinkSent = isForgotResetLinkSent,
            isChangePasswordSubmitting = isChangePasswordSubmitting,
            isChangePasswordLinkSent = isChangePasswordLinkSent,
            changePasswordError = changePasswordError,
        )
    }
    // The generation and ids are snapshotted per composition. Every callback compares the snapshot
    // with the live counter, so a sheet replaced or closed in the meantime cannot act on the new
    // request's ids.
    if (isDevicePickerVisible) {
        val pickerGeneration = devicePickerGeneration
        val shareRequestId = devicePickerShareRequestId
        val wifiSelectionRequestId = devicePickerWifiSelectionRequestId
        // Callbacks from a picker that has since been replaced are ignored.
        DeviceSwitchBottomSheet(
            deviceUiState,
            {
                // Closing the sheet without a choice releases both request ids it held.
                if (devicePickerGeneration == pickerGeneration) {
                    shareRequestId?.let(onShareSelectionCancelled)
                    homeViewModel.cancelWifiTargetSelection(wifiSelectionRequestId)
                    deviceViewModel.onAction(DeviceUiAction.SwitchDiscoveryClosed(shareRequestId, wifiSelectionRequestId))
                    isDevicePickerVisible = false
                }
            },
            { query ->
                if (devicePickerGeneration == pickerGeneration) {
                    deviceViewModel.onAction(DeviceUiAction.SearchQueryChanged(query))
                }
            },
            {
                if (devicePickerGeneration == pickerGeneration) {
                    deviceViewModel.onAction(DeviceUiAction.ScanRequested)
                }
            },
            {
                if (devicePickerGeneration == pickerGeneration) {
                    deviceViewModel.onAction(DeviceUiAction.StopScanRequested)
                }
            },
            {
                if (devicePickerGeneration == pickerGeneration) {
                    deviceViewModel.onAction(DeviceUiAction.RefreshRequested)
                }
            },
            { target ->
                if (devicePickerGeneration == pickerGeneration) {
                    // Discovery is closed before the connection request, which may itself open the
                    // switch confirmation. The three target callbacks behave the same.
                    deviceViewModel.onAction(DeviceUiAction.SwitchDiscoveryClosed(shareRequestId, wifiSelectionRequestId))
                    requestTargetConnection(target, shareRequestId, wifiSelectionRequestId)
                }
            },
            { target ->
                if (devicePickerGeneration == pickerGeneration) {
                    deviceViewModel.onAction(DeviceUiAction.SwitchDiscoveryClosed(shareRequestId, wifiSelectionRequestId))
                    requestTargetConnection(target, shareRequestId, wifiSelectionRequestId)
                }
            },
            { target ->
                if (devicePickerGeneration == pickerGeneration) {
                    deviceViewModel.onAction(DeviceUiAction.SwitchDiscoveryClosed(shareRequestId, wifiSelectionRequestId))
                    requestTargetConnection(target, shareRequestId, wifiSelectionRequestId)
                }
            },
        )
    }
    // Confirm and dismiss act only while the picker generation is unchanged. Dismiss also requires
    // this target to still be pending, so a replaced dialog cannot cancel another request's ids.
    pendingSwitchTarget?.let { target ->
        val switchGeneration = devicePickerGeneration
        val shareRequestId = pendingSwitchShareRequestId
        val wifiSelectionRequestId = pendingSwitchWifiSelectionRequestId
        ConfirmActionDialog(
            title = stringResource(DeviceR.string.device_switch_confirm_title),
            message = stringResource(DeviceR.string.device_switch_interrupt_message),
            confirmLabel = stringResource(DeviceR.string.device_switch_confirm),
            onConfirm = {
                if (devicePickerGeneration == switchGeneration) {
                    pendingSwitchTarget = null
                    pendingSwitchShareRequestId = null
                    pendingSwitchWifiSelectionRequestId = null
                    // The pending fields are cleared before connecting because
                    // beginTargetConnection does not touch them.
                    beginTargetConnection(target, shareRequestId, wifiSelectionRequestId)
                }
            },
            onDismiss = {
                if (devicePickerGeneration == switchGeneration && pendingSwitchTarget == target) {
                    shareRequestId?.let(onShareSelectionCancelled)
                    homeViewModel.cancelWifiTargetSelection(wifiSelectionRequestId)
                    pendingSwitchTarget = null
                    pendingSwitchShareRequestId = null
                    pendingSwitchWifiSelectionRequestId = null
                }
            },
            cancelLabel = stringResource(DeviceR.string.device_picker_cancel),
        )
    }
    // Retries or abandons the most recent request. The ids come from lastRequested*, not from the
    // picker, because the picker was already closed when the connection began.
    identityFailureTarget?.let { target ->
        val shareRequestId = lastRequestedShareRequestId
        val wifiSelectionRequestId = lastRequestedWifiSelectionRequestId
        // This exact code selects the legacy-identity wording. Every other "bluetooth_identity"
        // code uses the changed-identity wording.
        val isLegacyIdentity = identityFailureCode == "bluetooth_identity_unavailable"
        ConfirmActionDialog(
            title = stringResource(
                if (isLegacyIdentity) DeviceR.string.device_legacy_identity_title
                else DeviceR.string.device_identity_changed_title,
            ),
            message = stringResource(
                if (isLegacyIdentity) DeviceR.string.device_legacy_identity_message
                else DeviceR.string.device_identity_changed_message,
                if (target.displayName.isBlank()) target.address else target.displayName,
            ),
            confirmLabel = stringResource(
                if (isLegacyIdentity) DeviceR.string.device_legacy_identity_continue
                else DeviceR.string.device_identity_use_new,
            ),
            onConfirm = {
                identityFailureTarget = null
                identityFailureCode = null
                beginTargetConnection(target, shareRequestId, wifiSelectionRequestId)
            },
            onDismiss = {
                if (shareRequestId != null) {
                    onShareSelectionCancelled(shareRequestId)
                }
                homeViewModel.cancelWifiTargetSelection(wifiSelectionRequestId)
                identityFailureTarget = null
                identityFailureCode = null
            },
            cancelLabel = stringResource(DeviceR.string.device_picker_cancel),
        )
    }
    // Every path reports a storage permission result. Opening reports later through the host
    // callbacks, and dismissing reports a denial at once.
    if (isStoragePermissionDialogVisible) {
        StoragePermissionDialog(
            onOpenStoragePermission = {
                isStoragePermissionDialogVisible = false
                onStoragePermissionRequested(
                    { homeViewModel.onStoragePermissionResult(granted = true) },
                    { homeViewModel.onStoragePermissionResult(granted = false) },
                )
            },
            onDismiss = {
                isStoragePermissionDialogVisible = false
                homeViewModel.onStoragePermissionResult(granted = false)
            },
        )
    }
    // Sending or copying the invitation also dismisses it, so it shows once per pending
    // invitation.
    shareUiState.pendingInvitation?.let { invitation ->
        ShareInvitationDialog(
            invitation = invitation,
            deviceName = rememberedDeviceNameProvider(),
            onInviteFriendToMyDevice = { text ->
                onSendShareInvitation(text)
                shareViewModel.onAction(ShareUiAction.DismissInvitation)
            },
            onCopyInvitation = { text ->
                onCopyShareInvitation(text)
                shareViewModel.onAction(ShareUiAction.DismissInvitation)
            },
            onDismiss = { shareViewModel.onAction(ShareUiAction.DismissInvitation) },
        )
    }
    if (isMoreFeaturesDialogVisible.value) {
        MoreFeaturesDialog(
            onDismiss = { isMoreFeaturesDialogVisible.value = false },
        )
    }
    privacyUiHost?.let { PrivacyDialogHost(it, onShowPermissionStatus) }
    pendingShareInviteToken?.let { token ->
        ConfirmActionDialog(
            title = stringResource(R.string.ui_share_invite_title),
            message = stringResource(R.string.ui_share_invite_message),
            confirmLabel = stringResource(R.string.ui_accept_invite),
            onConfirm = { onAcceptShareInvite(token) },
            onDismiss = onDismissShareInvite,
            cancelLabel = stringResource(R.string.ui_reject),
        )
    }
    pendingFleetJoinToken?.let { token ->
        ConfirmActionDialog(
            title = stringResource(R.string.fleet_join_title),
            message = stringResource(R.string.fleet_join_disclosure_message),
            confirmLabel = stringResource(R.string.fleet_join_action),
            onConfirm = { onConfirmFleetJoin(token) },
            onDismiss = onDismissFleetJoin,
            cancelLabel = stringResource(R.string.action_cancel),
        )
    }
    // Both buttons only acknowledge. The dialog stays until the host clears the message resource.
    fleetJoinBlockedMessageRes?.let { messageRes ->
        ConfirmActionDialog(
            title = stringResource(R.string.fleet_join_title),
            message = stringResource(messageRes),
            confirmLabel = stringResource(R.string.action_acknowledge),
            onConfirm = onDismissFleetJoinBlocked,
            onDismiss = onDismissFleetJoinBlocked,
        )
    }
    fleetAccessBlockedMessageRes?.let { messageRes ->
        ConfirmActionDialog(
            title = stringResource(R.string.fleet_title),
            message = stringResource(messageRes),
            confirmLabel = stringResource(R.string.action_acknowledge),
            onConfirm = onDismissFleetAccessBlocked,
            onDismiss = onDismissFleetAccessBlocked,
        )
    }
    if (showDisconnectDialog.value) {
        DisconnectConfirmDialog(
            onConfirm = {
                showDisconnectDialog.value = false
                deviceViewModel.onAction(DeviceUiAction.DisconnectConfirmed)
            },
            onDismiss = { showDisconnectDialog.value = false },
        )
    }
    if (showDisconnectSuccessDialog.value) {
        DisconnectSuccessDialog(
            onDismiss = { showDisconnectSuccessDialog.value = false },
        )
    }
    val startupUpdateInfo = appUpdateUiState.updateInfo
    // Shown only when all three conditions hold. The update screen is opened only when signed in,
    // because the redirect effect would otherwise send a signed-out user straight to "login".
    if (appUpdateUiState.isStartupPromptVisible &&
        appUpdateUiState.phase == AppUpdatePhase.UPDATE_AVAILABLE &&
        startupUpdateInfo != null
    ) {
        NewVersionBottomSheet(
            startupUpdateInfo,
            {
                appUpdateViewModel.dismissStartupPrompt()
                if (accountUiState.session != null) {
                    navController.navigate("app_update")
                }
            },
            appUpdateViewModel::dismissStartupPrompt,
        )
    }
    if (isFileTransferSheetVisible) {
        FileTransferBottomSheet(
            onDismiss = { isFileTransferSheetVisible = false },
            onDestinationSelected = { destination ->
                isFileTransferSheetVisible = false
                when (destination) {
                    FileTransferSheetDestination.File -> onTransferFileSelected()
                    FileTransferSheetDestination.Text -> transferViewModel.onAction(TransferUiAction.ShowTextDialog)
                    FileTransferSheetDestination.WebLink -> transferViewModel.onAction(TransferUiAction.ShowWebLinkDialog)
                    FileTransferSheetDestination.Handwriting -> navController.navigate("handwriting")
                }
            },
        )
    }
    if (isPhoneCastSheetVisible) {
        PhoneCastBottomSheet(
            onDismiss = { isPhoneCastSheetVisible = false },
            onDestinationSelected = { destination ->
                isPhoneCastSheetVisible = false
                onCastMediaSelected(destination) { uri ->
                    transferViewModel.onAction(TransferUiAction.CastMediaSelected(uri))
                }
            },
        )
    }
    CastPlaybackBottomSheet(
        state = castUiState,
        onAction = castViewModel::onAction,
    )
    // The link is trimmed before it is sent. The draft is cleared on both send and dismiss, so the
    // next opening starts empty.
    if (isCastOnlineLinkDialogVisible) {
        SendTextDialog(
            text = castOnlineLinkDraft,
            onTextChange = { castOnlineLinkDraft = it },
            onDismiss = {
                isCastOnlineLinkDialogVisible = false
                castOnlineLinkDraft = ""
            },
            onSend = {
                onCastOnlineLink(castOnlineLinkDraft.trim())
                isCastOnlineLinkDialogVisible = false
                castOnlineLinkDraft = ""
            },
            title = stringResource(CastR.string.cast_online_link_title),
            placeholder = stringResource(CastR.string.cast_online_link_placeholder),
        )
    }
    if (isEnableHotspotDialogVisible) {
        EnableHotspotDialog(
            onOpenHotspotSettings = {
                isEnableHotspotDialogVisible = false
                onOpenHotspotSettings()
            },
            onDismiss = { isEnableHotspotDialogVisible = false },
        )
    }
    // Draft text, visibility and sending state all live in the transfer view model. This dialog
    // only forwards edits and actions.
    if (transferUiState.isTextDialogVisible) {
        SendTextDialog(
            text = transferUiState.textDraft,
            isSending = transferUiState.isSendingText,
            onTextChange = { transferViewModel.onAction(TransferUiAction.UpdateTextDraft(it)) },
            onDismiss = { transferViewModel.onAction(TransferUiAction.DismissTextDialog) },
            onSend = { transferViewModel.onAction(TransferUiAction.SendTextDraft) },
        )
    }
    if (transferUiState.isWebLinkDialogVisible) {
        SendTextDialog(
            text = transferUiState.webLinkDraft,
            isSending = transferUiState.isSendingWebLink,
            onTextChange = { transferViewModel.onAction(TransferUiAction.UpdateWebLinkDraft(it)) },
            onDismiss = { transferViewModel.onAction(TransferUiAction.DismissWebLinkDialog) },
            onSend = { transferViewModel.onAction(TransferUiAction.SendWebLinkDraft) },
            title = stringResource(TransferR.string.transfer_send_web_link_title),
            placeholder = stringResource(TransferR.string.transfer_send_web_link_placeholder),
        )
    }
    // The Wi-Fi recovery prompt appears only on the home route. Cancel and outside dismissal send
    // the same action.
    if (currentRoute == "home" && homeUiState.isWifiRecoveryVisible) {
        val dismiss = { homeViewModel.onAction(HomeUiAction.DismissWifiRecovery) }
        MoreFeaturesStyleDialog(
            title = stringResource(HomeR.string.home_wifi_failed),
            message = stringResource(HomeR.string.home_wifi_recovery_description),
            confirmLabel = stringResource(HomeR.string.home_wifi_connect_using_system),
            onConfirm = { homeViewModel.onAction(HomeUiAction.SystemWifiPressed) },
            onDismiss = dismiss,
            dismissLabel = stringResource(HomeR.string.home_wifi_recovery_cancel),
            onDismissAction = dismiss,
            secondaryAction = MoreFeaturesDialogAction(
                stringResource(HomeR.string.home_wifi_recovery_retry),
                { homeViewModel.onAction(HomeUiAction.WifiPressed) },
            ),
        )
    }
    // Held back while a sensitive disclosure is shown, so the two dialogs never stack. The find
    // state is collected only while this branch is composed.
    if (currentRoute == "find_device" && privacyUiHost?.sensitiveDisclosure == null) {
        val findState by findViewModel.uiState.collectAsStateWithLifecycle()
        val failure = findState.failureCode
        // Only these two failure codes get this dialog. Other find failures are not shown here.
        if (failure == "find_device_not_connected" || failure == "find_device_identity_missing") {
            val dismiss = {
                Log.i("AirPushFindScreen", "event=find_device_dialog_dismiss_click code=$failure")
                findViewModel.onAction(FindUiAction.DismissFailure)
            }
            MoreFeaturesStyleDialog(
                title = stringResource(DeviceR.string.find_device_not_found),
                message = null,
                confirmLabel = stringResource(DeviceR.string.find_confirm),
                onConfirm = dismiss,
                onDismiss = dismiss,
                dismissLabel = null,
                onDismissAction = dismiss,
                icon = { Icon(Icons.Outlined.Info, contentDescription = null) },
            )
        }
    }
    // The only button cancels, and outside dismissal cancels too. The prompt stays until the host
    // clears controlAuthorizationPrompt.
    controlAuthorizationPrompt?.let { prompt ->
        MoreFeaturesStyleDialog(
            title = stringResource(R.string.control_auth_title),
            message = stringResource(R.string.control_auth_message, prompt.shortCode),
            confirmLabel = stringResource(android.R.string.cancel),
            onConfirm = { onCancelControlAuthorization(prompt) },
            onDismiss = { onCancelControlAuthorization(prompt) },
            dismissLabel = null,
            onDismissAction = null,
        )
    }
}
