package com.brivaza.airpush.phone.ui

import android.app.Activity
import android.os.Build
import android.util.Log
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.brivaza.airpush.core.designsystem.AirPushSecondaryPageStyle
import com.brivaza.airpush.core.designsystem.AirPushTheme
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.LinkTransport
import com.brivaza.airpush.core.model.ReceivedFile
import com.brivaza.airpush.core.model.TransferState
import com.brivaza.airpush.devicelink.AirPushDeviceLink
import com.brivaza.airpush.feature.cast.CastNowPlayingBar
import com.brivaza.airpush.feature.cast.CastPlaybackBottomSheet
import com.brivaza.airpush.feature.cast.CastUiState
import com.brivaza.airpush.feature.cast.CastViewModel
import com.brivaza.airpush.feature.cast.PhoneCastBottomSheet
import com.brivaza.airpush.feature.cast.PhoneCastSheetDestination
import com.brivaza.airpush.feature.cast.R as CastR
import com.brivaza.airpush.feature.device.DeviceDestination
import com.brivaza.airpush.feature.device.DeviceSettingsUiState
import com.brivaza.airpush.feature.device.DeviceSettingsViewModel
import com.brivaza.airpush.feature.device.DeviceSwitchBottomSheet
import com.brivaza.airpush.feature.device.DeviceUiAction
import com.brivaza.airpush.feature.device.DeviceUiState
import com.brivaza.airpush.feature.device.DeviceViewModel
import com.brivaza.airpush.feature.device.DisconnectConfirmDialog
import com.brivaza.airpush.feature.device.DisconnectSuccessDialog
import com.brivaza.airpush.feature.device.FindUiAction
import com.brivaza.airpush.feature.device.FindUiState
import com.brivaza.airpush.feature.device.FindViewModel
import com.brivaza.airpush.feature.device.R as DeviceR
import com.brivaza.airpush.feature.device.selectionKey
import com.brivaza.airpush.feature.device.toConnectionTarget
import com.brivaza.airpush.feature.home.HomeDestination
import com.brivaza.airpush.feature.home.HomeEffect
import com.brivaza.airpush.feature.home.HomeScreen
import com.brivaza.airpush.feature.home.HomeUiAction
import com.brivaza.airpush.feature.home.HomeUiState
import com.brivaza.airpush.feature.home.HomeViewModel
import com.brivaza.airpush.feature.home.R as HomeR
import com.brivaza.airpush.feature.mine.AccountUiState
import com.brivaza.airpush.feature.mine.AccountViewModel
import com.brivaza.airpush.feature.mine.AppUpdatePhase
import com.brivaza.airpush.feature.mine.AppUpdateUiState
import com.brivaza.airpush.feature.mine.AppUpdateViewModel
import com.brivaza.airpush.feature.mine.FeedbackViewModel
import com.brivaza.airpush.feature.mine.FeedbackViewModelFactory
import com.brivaza.airpush.feature.mine.FleetUiState
import com.brivaza.airpush.feature.mine.FleetViewModel
import com.brivaza.airpush.feature.mine.MineDestination
import com.brivaza.airpush.feature.mine.MineUiState
import com.brivaza.airpush.feature.mine.MineViewModel
import com.brivaza.airpush.feature.mine.MoreFeaturesDialog
import com.brivaza.airpush.feature.mine.MoreFeaturesDialogAction
import com.brivaza.airpush.feature.mine.MoreFeaturesStyleDialog
import com.brivaza.airpush.feature.mine.NewVersionBottomSheet
import com.brivaza.airpush.feature.mine.PrivacyPublicationDetails
import com.brivaza.airpush.feature.mine.PrivacyUiState
import com.brivaza.airpush.feature.mine.PrivacyViewModel
import com.brivaza.airpush.feature.mine.ShareInvitationDialog
import com.brivaza.airpush.feature.mine.ShareUiAction
import com.brivaza.airpush.feature.mine.ShareUiState
import com.brivaza.airpush.feature.mine.ShareViewModel
import com.brivaza.airpush.feature.networkshare.EnableHotspotDialog
import com.brivaza.airpush.feature.touch.TouchPadScreen
import com.brivaza.airpush.feature.touch.TouchUiAction
import com.brivaza.airpush.feature.touch.TouchViewModel
import com.brivaza.airpush.feature.transfer.FileTransferBottomSheet
import com.brivaza.airpush.feature.transfer.FileTransferSheetDestination
import com.brivaza.airpush.feature.transfer.HandwritingEffect
import com.brivaza.airpush.feature.transfer.HandwritingScreen
import com.brivaza.airpush.feature.transfer.HandwritingUiState
import com.brivaza.airpush.feature.transfer.HandwritingViewModel
import com.brivaza.airpush.feature.transfer.HandwritingViewModelFactory
import com.brivaza.airpush.feature.transfer.R as TransferR
import com.brivaza.airpush.feature.transfer.ReceiveRecordsEffect
import com.brivaza.airpush.feature.transfer.ReceiveRecordsScreen
import com.brivaza.airpush.feature.transfer.ReceiveRecordsUiState
import com.brivaza.airpush.feature.transfer.ReceiveRecordsViewModel
import com.brivaza.airpush.feature.transfer.ReceiveRecordsViewModelFactory
import com.brivaza.airpush.feature.transfer.SendTextDialog
import com.brivaza.airpush.feature.transfer.TransferUiAction
import com.brivaza.airpush.feature.transfer.TransferUiState
import com.brivaza.airpush.feature.transfer.TransferViewModel
import com.brivaza.airpush.phone.R
import com.brivaza.airpush.phone.di.AppContainer
import com.brivaza.airpush.phone.host.PrivacyPermissionCoordinator
import com.brivaza.airpush.phone.host.SystemCapabilityHost
import java.util.Locale

private const val NAVIGATION_BAR_HEIGHT_RATIO = 0.1034f

private const val NAVIGATION_ICON_HEIGHT_RATIO = 0.0267f

private const val NAVIGATION_ICON_WIDTH_RATIO = 0.0587f


const val NAVIGATION_TAG = "AirPushNavigation"

val unauthenticatedRoutes = setOf("login", "register", "forgot_password")

private val topRoutes = setOf("home", "device", "mine")

private val NAVIGATION_BAR_SHAPE = RoundedCornerShape(
    topStart = 16.dp,
    topEnd = 16.dp,
    bottomStart = 0.dp,
    bottomEnd = 0.dp
)

private val NAVIGATION_BAR_BACKGROUND = Color(0xFFFEFEFE)


/**
 * Negative y offset casts the shadow upward, above the bar's top edge.
 */
private val NAVIGATION_BAR_SHADOW = Shadow(
    radius = 11.2.dp,
    color = Color(0x26C8CDD8),
    spread = 2.dp,
    offset = DpOffset(0.dp, (-4).dp)
)

private val NAVIGATION_SELECTED_TEXT = Color(0xFF006CF8)

private val NAVIGATION_UNSELECTED_TEXT = Color(0xFFD3D5D9)

// Draws the app edge to edge with transparent system bars.
@Composable
private fun AirPushImmersiveSystemBars(useDarkStatusBarIcons: Boolean) {
    val view = LocalView.current
    // Runs after every successful recomposition, so the window follows the latest flag.
    SideEffect {
        // Without an Activity context there is no window to change, so nothing is done.
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.Transparent.toArgb()
        window.navigationBarColor = Color.Transparent.toArgb()
        // Stops the system adding a scrim behind transparent bars.
        window.isStatusBarContrastEnforced = false
        window.isNavigationBarContrastEnforced = false

        WindowCompat.getInsetsController(window, view).apply {
            // Light appearance means dark icons, so true suits a light background.
            isAppearanceLightStatusBars = useDarkStatusBarIcons
            isAppearanceLightNavigationBars = true
        }
    }
}


// Entry composable: gives defaults to its optional parameters and draws the whole app under
// AirPushTheme.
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
    onHomeStatus: (String) -> Unit = {},
    onShareReceivedFiles: (List<String>) -> Unit,
    onStoragePermissionRequested: (() -> Unit, () -> Unit) -> Unit,
    privacyUiHost: PrivacyUiHost? = null,
    pendingShareInviteToken: String? = null,
    pendingFleetJoinToken: String? = null,
    fleetJoinBlockedMessageRes: Int? = null,
    fleetAccessBlockedMessageRes: Int? = null,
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
    onShowUserAgreement: () -> Unit = {},
    onShowPrivacyPolicy: () -> Unit = {},
    onShowPermissionStatus: () -> Unit = {},
    onRevokeFeatureConsents: () -> Unit,
    canRevokeFeatureConsents: Boolean,
    canClearLocalDeviceRecords: Boolean,
    onDeleteAccountRequested: (String?) -> Unit = { _ -> },
    privacyPublicationDetails: PrivacyPublicationDetails,
    onClearLocalDeviceRecords: () -> Unit = {},
    onCreateDeviceShare: (String) -> Unit = {},
    onRequestCloudBinding: () -> Unit = {},
    boundDeviceIdProvider: () -> String?,
    phoneNameProvider: () -> String = { Build.MODEL },
    onOpenFleetMap: () -> Unit = {},
    onRefreshFleet: () -> Unit = {},
    onCreateFleet: (String) -> Unit = {},
    onLeaveFleet: () -> Unit = {},
    onInviteFleet: () -> Unit = {},
    onOpenReceivedFile: (String) -> Unit,
    touchViewModel: TouchViewModel,
    touchPadModeOrdinalProvider: () -> Int? = { 0 },
    onTouchPadModeChanged: (Int) -> Unit = {},
    rememberedDeviceNameProvider: () -> String? = { "AutoBox" },
    onSendShareInvitation: (String) -> Unit = {},
    onCopyShareInvitation: (String) -> Unit = {},
    onAcceptShareInvite: (String) -> Unit = {},
    onDismissShareInvite: () -> Unit = {},
    onConfirmFleetJoin: (String) -> Unit = {},
    onDismissFleetJoin: () -> Unit = {},
    onDismissFleetJoinBlocked: () -> Unit = {},
    onDismissFleetAccessBlocked: () -> Unit = {},
    onCancelControlAuthorization: (AirPushDeviceLink.AuthorizationPrompt) -> Unit,
) {
    AirPushTheme {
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
                    AirPushBottomBarContent(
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
            AirPushNavHostContent(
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
}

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

// Callbacks of AirPushApp for the receive-records destination, the device picker, the device switch,
// the identity retry, the storage permission prompt, the app update and the file transfer sheet.
// Members used here that are declared elsewhere:
// fun MutableState<Boolean>.setStoragePermissionDialogVisible(z: Boolean)
// fun MutableState<Boolean>.setDevicePickerVisible(z: Boolean)
// fun MutableState<Long>.getDevicePickerGeneration(): Long
// fun MutableState<Long>.setDevicePickerGeneration(l: Long)
// fun MutableState<Long?>.setPendingSwitchShareRequestId(l: Long?)
// fun MutableState<Long?>.setPendingSwitchWifiSelectionRequestId(l: Long?)
// fun MutableState<DeviceTarget?>.getPendingSwitchTarget(): DeviceTarget?
// fun MutableState<DeviceTarget?>.setPendingSwitchTarget(target: DeviceTarget?)
// fun MutableState<DeviceTarget?>.setIdentityFailureTarget(target: DeviceTarget?)
// fun MutableState<String?>.setIdentityFailureCode(s: String?)
// fun MutableState<Boolean>.setFileTransferSheetVisible(z: Boolean)
// fun State<ReceiveRecordsUiState>.getReceiveRecordsUiState(): ReceiveRecordsUiState
// fun State<AccountUiState>.getAccountUiState(): AccountUiState
// fun NavHostController.navigateSecondary(route: String)
private const val HANDWRITING_ROUTE = "handwriting"

private const val RECEIVE_RECORDS_ROUTE = "receive_records"

@Composable
private fun receiveRecordsDestination(
    navController: NavHostController,
    onOpenReceivedFile: (ReceivedFile) -> Unit,
    receiveRecordsViewModel: ReceiveRecordsViewModel,
    receiveRecordsUiState: State<ReceiveRecordsUiState>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    ReceiveRecordsScreen(
        records = receiveRecordsUiState.getReceiveRecordsUiState().records,
        deleteSuccessToken = receiveRecordsUiState.getReceiveRecordsUiState().deleteSuccessToken,
        deleteFailureToken = receiveRecordsUiState.getReceiveRecordsUiState().deleteFailureToken,
        onBack = { navController.popBackStack() },
        onOpenRecord = onOpenReceivedFile,
        onRefreshRecords = receiveRecordsViewModel::refreshRecords,
        onConfirmDeleteRecords = receiveRecordsViewModel::deleteRecords,
        modifier = Modifier.fillMaxSize(),
    )
}

private fun State<HandwritingUiState>.getHandwritingUiState(): HandwritingUiState = value

/**
 * Runs only for the picker instance that is still current. It bumps the generation so any callback
 * still held by the closing picker fails its generation check and does nothing.
 */
private fun onDevicePickerDismissed(
    pickerGeneration: Long,
    shareRequestId: Long?,
    onShareSelectionCancelled: (Long) -> Unit,
    homeViewModel: HomeViewModel,
    wifiSelectionRequestId: Long?,
    deviceViewModel: DeviceViewModel,
    devicePickerGeneration: MutableState<Long>,
    isDevicePickerVisible: MutableState<Boolean>,
) {
    // A mismatch means this picker was already dismissed or replaced, so a repeated or late
    // dismiss has no effect.
    if (devicePickerGeneration.getDevicePickerGeneration() != pickerGeneration) return
    // The share cancel callback runs only when a share request id is present.
    shareRequestId?.let(onShareSelectionCancelled)
    devicePickerGeneration.setDevicePickerGeneration(devicePickerGeneration.getDevicePickerGeneration() + 1)
    // This is called even when the id is null.
    homeViewModel.cancelWifiTargetSelection(wifiSelectionRequestId)
    isDevicePickerVisible.setDevicePickerVisible(false)
    // Both the nearby scan and the paired-device load are stopped, so neither keeps running after
    // the picker closes.
    deviceViewModel.onAction(DeviceUiAction.CancelScan)
    deviceViewModel.onAction(DeviceUiAction.CancelPairedClassicDevices)
}

/**
 * Each picker action below runs only while its captured generation equals the current one.
 */
private fun onScanNearbyRequested(
    pickerGeneration: Long,
    deviceViewModel: DeviceViewModel,
    devicePickerGeneration: MutableState<Long>,
    targetAddress: String?,
) {
    if (devicePickerGeneration.getDevicePickerGeneration() == pickerGeneration) {
        // The scan is bounded by DEVICE_PICKER_SCAN_TIMEOUT_MILLIS. The optional address is passed
        // through unchanged.
        deviceViewModel.onAction(DeviceUiAction.ScanNearby(
            DEVICE_PICKER_SCAN_TIMEOUT_MILLIS,
            targetAddress,
        ))
    }
}

private fun onCancelScanRequested(
    pickerGeneration: Long,
    deviceViewModel: DeviceViewModel,
    devicePickerGeneration: MutableState<Long>,
) {
    if (devicePickerGeneration.getDevicePickerGeneration() == pickerGeneration) {
        deviceViewModel.onAction(DeviceUiAction.CancelScan)
    }
}

private fun onLoadPairedRequested(
    pickerGeneration: Long,
    deviceViewModel: DeviceViewModel,
    devicePickerGeneration: MutableState<Long>,
) {
    if (devicePickerGeneration.getDevicePickerGeneration() == pickerGeneration) {
        deviceViewModel.onAction(DeviceUiAction.LoadPairedClassicDevices)
    }
}

private fun onCancelPairedRequested(
    pickerGeneration: Long,
    deviceViewModel: DeviceViewModel,
    devicePickerGeneration: MutableState<Long>,
) {
    if (devicePickerGeneration.getDevicePickerGeneration() == pickerGeneration) {
        deviceViewModel.onAction(DeviceUiAction.CancelPairedClassicDevices)
    }
}

/**
 * Connects to the entry held in the current paired list, not the passed target. The two are
 * matched by selectionKey. If the device is no longer listed, nothing happens.
 */
private fun onPairedTargetSelected(
    pickerGeneration: Long,
    deviceViewModel: DeviceViewModel,
    devicePickerGeneration: MutableState<Long>,
    requestTargetConnection: (
        target: DeviceTarget,
        shareRequestId: Long?,
        wifiSelectionRequestId: Long?,
    ) -> Unit,
    shareRequestId: Long?,
    wifiSelectionRequestId: Long?,
    target: DeviceTarget,
) {
    if (devicePickerGeneration.getDevicePickerGeneration() != pickerGeneration) return
    deviceViewModel.uiState.value.pairedClassicDevices
        .firstOrNull { selectionKey(it) == selectionKey(target) }
        ?.let { pairedTarget ->
            requestTargetConnection(pairedTarget, shareRequestId, wifiSelectionRequestId)
        }
}

private fun onSavedTargetSelected(
    pickerGeneration: Long,
    deviceViewModel: DeviceViewModel,
    devicePickerGeneration: MutableState<Long>,
    requestTargetConnection: (
        target: DeviceTarget,
        shareRequestId: Long?,
        wifiSelectionRequestId: Long?,
    ) -> Unit,
    shareRequestId: Long?,
    wifiSelectionRequestId: Long?,
    target: DeviceTarget,
) {
    if (devicePickerGeneration.getDevicePickerGeneration() != pickerGeneration) return
    // Only the first history record is checked. It must match the target on both selectionKey and
    // deviceId, so a record for the same key with a different deviceId is not used.
    val savedTarget = deviceViewModel.uiState.value.deviceHistory
        .firstOrNull()
        ?.toConnectionTarget()
        ?.takeIf { record ->
            selectionKey(record) == selectionKey(target) &&
                record.deviceId == target.deviceId
        }
    savedTarget?.let { record ->
        requestTargetConnection(record, shareRequestId, wifiSelectionRequestId)
    }
}

private fun onNearbyTargetSelected(
    pickerGeneration: Long,
    deviceViewModel: DeviceViewModel,
    devicePickerGeneration: MutableState<Long>,
    requestTargetConnection: (
        target: DeviceTarget,
        shareRequestId: Long?,
        wifiSelectionRequestId: Long?,
    ) -> Unit,
    shareRequestId: Long?,
    wifiSelectionRequestId: Long?,
    target: DeviceTarget,
) {
    if (devicePickerGeneration.getDevicePickerGeneration() != pickerGeneration) return
    val currentState = deviceViewModel.uiState.value
    // Connects to the matching entry from the current nearby list. If the device has dropped out
    // of the list, the selection is ignored.
    val nearbyTarget = currentState.nearbyDevices.firstOrNull {
        selectionKey(it) == selectionKey(target)
    }
    if (nearbyTarget != null) {
        requestTargetConnection(nearbyTarget, shareRequestId, wifiSelectionRequestId)
    }
}

/**
 * Acts only if the generation is current and the target equals the pending switch target. A stale
 * or repeated confirm therefore cannot start a second connection.
 */
private fun onPendingSwitchConfirmed(
    pickerGeneration: Long,
    target: DeviceTarget,
    beginTargetConnection: (
        target: DeviceTarget,
        shareRequestId: Long?,
        wifiSelectionRequestId: Long?,
    ) -> Unit,
    shareRequestId: Long?,
    wifiSelectionRequestId: Long?,
    devicePickerGeneration: MutableState<Long>,
    pendingSwitchTarget: MutableState<DeviceTarget?>,
    pendingSwitchShareRequestId: MutableState<Long?>,
    pendingSwitchWifiSelectionRequestId: MutableState<Long?>,
) {
    if (devicePickerGeneration.getDevicePickerGeneration() != pickerGeneration ||
        pendingSwitchTarget.getPendingSwitchTarget() != target
    ) {
        return
    }
    // Pending switch state is cleared before the connection begins.
    pendingSwitchTarget.setPendingSwitchTarget(null)
    pendingSwitchShareRequestId.setPendingSwitchShareRequestId(null)
    pendingSwitchWifiSelectionRequestId.setPendingSwitchWifiSelectionRequestId(null)
    beginTargetConnection(
        target,
        shareRequestId,
        wifiSelectionRequestId,
    )
}

/**
 * Uses the same guard as the confirm handler. On cancel, the share request and the Wi-Fi selection
 * are both cancelled before the pending switch state is cleared.
 */
private fun onPendingSwitchCancelled(
    pickerGeneration: Long,
    target: DeviceTarget,
    shareRequestId: Long?,
    onShareSelectionCancelled: (Long) -> Unit,
    homeViewModel: HomeViewModel,
    wifiSelectionRequestId: Long?,
    devicePickerGeneration: MutableState<Long>,
    pendingSwitchTarget: MutableState<DeviceTarget?>,
    pendingSwitchShareRequestId: MutableState<Long?>,
    pendingSwitchWifiSelectionRequestId: MutableState<Long?>,
) {
    if (devicePickerGeneration.getDevicePickerGeneration() != pickerGeneration ||
        pendingSwitchTarget.getPendingSwitchTarget() != target
    ) {
        return
    }
    shareRequestId?.let(onShareSelectionCancelled)
    homeViewModel.cancelWifiTargetSelection(wifiSelectionRequestId)
    pendingSwitchTarget.setPendingSwitchTarget(null)
    pendingSwitchShareRequestId.setPendingSwitchShareRequestId(null)
    pendingSwitchWifiSelectionRequestId.setPendingSwitchWifiSelectionRequestId(null)
}

private fun onIdentityRetry(
    beginTargetConnection: (
        target: DeviceTarget,
        shareRequestId: Long?,
        wifiSelectionRequestId: Long?,
    ) -> Unit,
    isLegacyIdentity: Boolean,
    target: DeviceTarget,
    shareRequestId: Long?,
    wifiSelectionRequestId: Long?,
    identityFailureTarget: MutableState<DeviceTarget?>,
    identityFailureCode: MutableState<String?>,
) {
    // The identity failure state is cleared first, so the failure prompt goes away before the
    // retry starts.
    identityFailureTarget.setIdentityFailureTarget(null)
    identityFailureCode.setIdentityFailureCode(null)
    beginTargetConnection(
        if (isLegacyIdentity) {
            target.copy(legacyIdentity = true)
        } else {
            target.copy(deviceId = null, legacyIdentity = false)
        },
        shareRequestId,
        wifiSelectionRequestId,
    )
}

private fun onStoragePermissionRequestedAction(
    onStoragePermissionRequested: (String, (PrivacyPermissionCoordinator.Outcome) -> Unit) -> Unit,
    isStoragePermissionDialogVisible: MutableState<Boolean>,
    homeViewModel: HomeViewModel,
) {
    // The dialog is hidden before the system request is made.
    isStoragePermissionDialogVisible.setStoragePermissionDialogVisible(false)
    onStoragePermissionRequested("home-storage") { outcome ->
        when (outcome) {
            PrivacyPermissionCoordinator.Outcome.GRANTED ->
                homeViewModel.onStoragePermissionResult(granted = true)
            PrivacyPermissionCoordinator.Outcome.DENIED ->
                homeViewModel.onStoragePermissionResult(granted = false)
            // CANCELLED and BUSY are both reported as an abort, not as a denial. isBusy tells the
            // two apart.
            PrivacyPermissionCoordinator.Outcome.CANCELLED,
            PrivacyPermissionCoordinator.Outcome.BUSY ->
                homeViewModel.onStoragePermissionAborted(
                    isBusy = outcome == PrivacyPermissionCoordinator.Outcome.BUSY,
                )
        }
    }
}

/**
 * Dismissing the dialog is reported as a denial.
 */
private fun onStoragePermissionDismissed(
    homeViewModel: HomeViewModel,
    isStoragePermissionDialogVisible: MutableState<Boolean>,
) {
    isStoragePermissionDialogVisible.setStoragePermissionDialogVisible(false)
    homeViewModel.onStoragePermissionResult(granted = false)
}

private fun onAppUpdateNavigate(
    appUpdateViewModel: AppUpdateViewModel,
    navController: NavHostController,
    accountUiState: State<AccountUiState>,
) {
    // The startup prompt is dismissed first. The download starts whether or not there is a session
    // to navigate with.
    appUpdateViewModel.dismissStartupPrompt()
    // The update screen is opened only when an account session exists.
    if (accountUiState.getAccountUiState().session != null) {
        navController.navigate("app_update")
    }
    appUpdateViewModel.startDownload()
}

private fun onFileTransferDestinationSelected(
    onTransferFileSelected: () -> Unit,
    transferViewModel: TransferViewModel,
    navController: NavHostController,
    isFileTransferSheetVisible: MutableState<Boolean>,
    destination: FileTransferSheetDestination,
) {
    // The sheet is closed before the chosen destination opens.
    isFileTransferSheetVisible.setFileTransferSheetVisible(false)
    when (destination) {
        FileTransferSheetDestination.FILES -> onTransferFileSelected()
        FileTransferSheetDestination.TEXT -> transferViewModel.onAction(TransferUiAction.ShowTextDialog)
        // Handwriting opens through navigateSecondary, while receive records uses plain navigate.
        FileTransferSheetDestination.HANDWRITING -> navController.navigateSecondary(HANDWRITING_ROUTE)
        FileTransferSheetDestination.RECEIVE_RECORDS -> navController.navigate(RECEIVE_RECORDS_ROUTE)
    }
}

/**
 * 10_000 ms is 10 seconds per nearby scan.
 */
private const val DEVICE_PICKER_SCAN_TIMEOUT_MILLIS = 10_000L


// Home pops back to itself; other tabs replace the stack above the start destination.
private fun NavHostController.navigateToTab(
    currentRoute: String?,
    destination: TopDestination,
    isSelected: Boolean
) {
    Log.i("AirPushNavigation", "event=navigation_tab_clicked current=$currentRoute destination=${destination.route}")
    if (destination.route == AirPushRoutes.HOME) {
        // Pops everything above home without removing home itself; state of the popped entries is
        // saved only when isSelected is true.
        popBackStack(AirPushRoutes.HOME, false, isSelected)
        return
    }
    navigate(destination.route) {
        // Clearing down to the start destination keeps tab switches from piling up entries;
        // cleared state is saved, and later restored, only when isSelected is true.
        popUpTo(graph.findStartDestination().id) {
            saveState = isSelected
        }
        // Avoids a second copy when this tab is already on top.
        launchSingleTop = true
        restoreState = isSelected
    }
}

// Opens the route only if it is not already on the back stack.
fun NavHostController.navigateSecondary(route: String) {
    // getBackStackEntry throws when the route is not on the back stack, so success here means it
    // is already open and navigating again is skipped.
    val exists = runCatching { getBackStackEntry(route) }.isSuccess
    if (exists) {
        return
    }
    navigate(route) {
        launchSingleTop = true
    }
}

fun HomeDestination.route(): String = when (this) {
    // File transfer and network share have no route of their own; both land on home.
    HomeDestination.FILE_TRANSFER -> AirPushRoutes.HOME
    HomeDestination.PHONE_CAST -> AirPushRoutes.PHONE_CAST
    HomeDestination.NETWORK_SHARE -> AirPushRoutes.HOME
    HomeDestination.TOUCH_PAD -> AirPushRoutes.TOUCH_PAD
}

fun DeviceDestination.route(): String = when (this) {
    DeviceDestination.DEVICE_INFO -> AirPushRoutes.DEVICE_INFO
    DeviceDestination.CONNECTION_METHOD -> AirPushRoutes.CONNECTION_METHOD
    DeviceDestination.DEVICE_SETTINGS -> AirPushRoutes.DEVICE_SETTINGS
    DeviceDestination.FIND_DEVICE -> AirPushRoutes.FIND_DEVICE
    DeviceDestination.UNBIND_DEVICE -> AirPushRoutes.UNBIND_DEVICE
    DeviceDestination.DISCONNECT -> AirPushRoutes.DISCONNECT
}

fun MineDestination.route(): String = when (this) {
    MineDestination.PROFILE -> AirPushRoutes.PROFILE
    MineDestination.LOGIN -> AirPushRoutes.LOGIN
    MineDestination.DEVICE_SHARE -> AirPushRoutes.DEVICE_SHARE
    MineDestination.MY_SHARES -> AirPushRoutes.MY_SHARES
    MineDestination.CLOUD -> AirPushRoutes.CLOUD
    MineDestination.FLEET -> AirPushRoutes.FLEET
    MineDestination.PRIVACY -> AirPushRoutes.PRIVACY
    MineDestination.VERSION_UPDATE -> AirPushRoutes.APP_UPDATE
    MineDestination.FEEDBACK -> AirPushRoutes.FEEDBACK
    MineDestination.MORE -> AirPushRoutes.MORE
}

private fun readStoragePermissionDialogVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun writeStoragePermissionDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readDevicePickerVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun writeDevicePickerVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readDevicePickerGeneration(state: MutableState<Long>): Long = state.value

internal fun writeDevicePickerGeneration(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readDevicePickerShareRequestId(state: MutableState<Long?>): Long? = state.value

internal fun writeDevicePickerShareRequestId(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun readDevicePickerWifiSelectionRequestId(state: MutableState<Long?>): Long? = state.value

internal fun writeDevicePickerWifiSelectionRequestId(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun readPendingSwitchShareRequestId(state: MutableState<Long?>): Long? = state.value

internal fun writePendingSwitchShareRequestId(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun readPendingSwitchWifiSelectionRequestId(state: MutableState<Long?>): Long? = state.value

internal fun writePendingSwitchWifiSelectionRequestId(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun readLastRequestedShareRequestId(state: MutableState<Long?>): Long? = state.value

internal fun writeLastRequestedShareRequestId(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun readLastRequestedWifiSelectionRequestId(state: MutableState<Long?>): Long? = state.value

internal fun writeLastRequestedWifiSelectionRequestId(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun readPendingSwitchTarget(state: MutableState<DeviceTarget?>): DeviceTarget? = state.value

internal fun writePendingSwitchTarget(
    state: MutableState<DeviceTarget?>,
    target: DeviceTarget?
) {
    state.value = target
}

private fun readIdentityFailureTarget(state: MutableState<DeviceTarget?>): DeviceTarget? = state.value

internal fun writeIdentityFailureTarget(
    state: MutableState<DeviceTarget?>,
    target: DeviceTarget?
) {
    state.value = target
}

private fun readIdentityFailureCode(state: MutableState<String?>): String? = state.value

internal fun writeIdentityFailureCode(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun readLastRequestedTarget(state: MutableState<DeviceTarget?>): DeviceTarget? = state.value

internal fun writeLastRequestedTarget(
    state: MutableState<DeviceTarget?>,
    target: DeviceTarget?
) {
    state.value = target
}

internal fun readTargetRequestGeneration(state: MutableState<Long>): Long = state.value

internal fun writeTargetRequestGeneration(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readFileTransferSheetVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFileTransferSheetVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPhoneCastSheetVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun writePhoneCastSheetVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCastOnlineLinkDialogVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun writeCastOnlineLinkDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCastOnlineLinkDraft(state: MutableState<String>): String = state.value

private fun writeCastOnlineLinkDraft(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readEnableHotspotDialogVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun writeEnableHotspotDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readHomeUiState(state: State<HomeUiState>): HomeUiState = state.value

internal fun readDeviceUiState(state: State<DeviceUiState>): DeviceUiState = state.value

private fun readDeviceSettingsUiState(state: State<DeviceSettingsUiState>): DeviceSettingsUiState = state.value

private fun readMineUiState(state: State<MineUiState>): MineUiState = state.value

private fun readTransferUiState(state: State<TransferUiState>): TransferUiState = state.value

private fun readCastUiState(state: State<CastUiState>): CastUiState = state.value

/**
 * Starts a connection attempt to target. It closes the device picker, records the request, and
 * asks for Bluetooth permission. On the answer it either connects or cancels the pending share and
 * Wi-Fi selection.
 */
private fun handleBluetoothTargetRequest(
    deviceViewModel: DeviceViewModel,
    onBluetoothRequested: (String, Boolean, (PrivacyPermissionCoordinator.Outcome) -> Unit) -> Unit,
    devicePickerGeneration: MutableState<Long>,
    isDevicePickerVisible: MutableState<Boolean>,
    targetRequestGeneration: MutableState<Long>,
    lastRequestedTarget: MutableState<DeviceTarget?>,
    lastRequestedShareRequestId: MutableState<Long?>,
    lastRequestedWifiSelectionRequestId: MutableState<Long?>,
    lifecycleOwner: LifecycleOwner,
    onUserConnectionRequested: (DeviceTarget) -> Unit,
    homeViewModel: HomeViewModel,
    onShareSelectionCancelled: (Long) -> Unit,
    onShareTargetSelected: (Long, DeviceTarget, Boolean) -> Unit,
    target: DeviceTarget,
    shareRequestId: Long?,
    wifiSelectionRequestId: Long?
) {
    // The picker generation is bumped before the picker is hidden, so anything still tied to its
    // previous generation sees a mismatch. Scans are cancelled so they do not keep running behind
    // the closed picker.
    writeDevicePickerGeneration(devicePickerGeneration, readDevicePickerGeneration(devicePickerGeneration) + 1L)
    writeDevicePickerVisible(isDevicePickerVisible, false)
    deviceViewModel.onAction(DeviceUiAction.CancelScan)
    deviceViewModel.onAction(DeviceUiAction.CancelPairedClassicDevices)
    // Each call takes a fresh generation, which the callback below captures. Example: from 4 this
    // becomes 5 and the key is "target-5". A second request before the answer moves it to 6, so
    // the answer for 5 is ignored.
    writeTargetRequestGeneration(targetRequestGeneration, readTargetRequestGeneration(targetRequestGeneration) + 1L)
    val requestGeneration = readTargetRequestGeneration(targetRequestGeneration)
    // Stored so the callback can also check that no other target replaced this one in the
    // meantime.
    writeLastRequestedTarget(lastRequestedTarget, target)
    writeLastRequestedShareRequestId(lastRequestedShareRequestId, shareRequestId)
    writeLastRequestedWifiSelectionRequestId(lastRequestedWifiSelectionRequestId, wifiSelectionRequestId)
    // The second argument is true for every transport except classic Bluetooth.
    onBluetoothRequested(
        "target-$requestGeneration",
        target.transport != LinkTransport.BLUETOOTH_CLASSIC
    ) { outcome ->
        // 只处理仍是最新一次、且界面至少处于 STARTED 状态的请求结果。
        if (
            requestGeneration == readTargetRequestGeneration(targetRequestGeneration) &&
            readLastRequestedTarget(lastRequestedTarget) == target &&
            lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        ) {
            // Only GRANTED goes ahead. DENIED and any other outcome cancel the share request and
            // the Wi-Fi target selection.
            val permissionGranted = outcome == PrivacyPermissionCoordinator.Outcome.GRANTED
            if (permissionGranted) {
                onUserConnectionRequested(target)
                // The share step runs only when a share request id was given. The Wi-Fi selection
                // request id is passed on even when it is null.
                shareRequestId?.let { onShareTargetSelected(it, target, true) }
                homeViewModel.onBluetoothTargetSelected(target, wifiSelectionRequestId)
            } else {
                shareRequestId?.let(onShareSelectionCancelled)
                homeViewModel.cancelWifiTargetSelection(wifiSelectionRequestId)
            }
            // The device view model is told only of a definite GRANTED or DENIED answer. Any other
            // outcome leaves it untouched.
            if (
                outcome == PrivacyPermissionCoordinator.Outcome.GRANTED ||
                outcome == PrivacyPermissionCoordinator.Outcome.DENIED
            ) {
                deviceViewModel.onAction(
                    DeviceUiAction.ConnectPermissionResult(
                        outcome == PrivacyPermissionCoordinator.Outcome.GRANTED,
                        target
                    )
                )
            } else {
                // 结果既不是授予也不是拒绝时，就废弃这次尝试。
                writeTargetRequestGeneration(targetRequestGeneration, readTargetRequestGeneration(targetRequestGeneration) + 1L)
                // Clearing the target as well as bumping the generation means any later result for
                // this request fails the check above on both counts.
                writeLastRequestedTarget(lastRequestedTarget, null)
            }
        }
    }
}

// This file holds part of the AirPushApp helpers: device picker handling, lifecycle
// cleanup for the picker, and state readers for the screen.
@Suppress("LongMethod")
private fun handleDeviceTargetSelected(
    deviceViewModel: DeviceViewModel,
    onUserConnectionRequested: (DeviceTarget) -> Unit,
    homeViewModel: HomeViewModel,
    transferViewModel: TransferViewModel,
    castViewModel: CastViewModel,
    beginTargetConnection: (DeviceTarget, Long?, Long?) -> Unit,
    devicePickerGeneration: MutableState<Long>,
    isDevicePickerVisible: MutableState<Boolean>,
    devicePickerShareRequestId: MutableState<Long?>,
    devicePickerWifiSelectionRequestId: MutableState<Long?>,
    onShareTargetSelected: (Long, DeviceTarget, Boolean) -> Unit,
    pendingSwitchTarget: MutableState<DeviceTarget?>,
    pendingSwitchShareRequestId: MutableState<Long?>,
    pendingSwitchWifiSelectionRequestId: MutableState<Long?>,
    target: DeviceTarget,
    shareRequestId: Long?,
    wifiSelectionRequestId: Long?
) {
    // The generation changes on every close or reopen, so readers of it can tell this picker
    // session from the earlier one.
    devicePickerGeneration.value += 1
    isDevicePickerVisible.value = false
    devicePickerShareRequestId.value = null
    devicePickerWifiSelectionRequestId.value = null
    // Once a target is chosen, both the scan and the paired classic device listing are stopped.
    deviceViewModel.onAction(DeviceUiAction.CancelScan)
    deviceViewModel.onAction(DeviceUiAction.CancelPairedClassicDevices)
    val deviceUiState = deviceViewModel.uiState.value
    // Reuse needs a live connection, a matching selection key, and either a blank deviceId on the
    // chosen target or an exact deviceId match. A blank id acts as "any device with this key".
    val connectedTarget = deviceUiState.connectionTarget?.takeIf { currentTarget ->
        deviceUiState.isConnected &&
            selectionKey(currentTarget) == selectionKey(target) &&
            (target.deviceId.isNullOrBlank() || currentTarget.deviceId == target.deviceId)
    }
    // When the chosen target is already the live connection, it is reused and no new connection
    // starts. The active-transfer and cast checks below are skipped, so nothing is parked as a
    // pending switch.
    if (connectedTarget != null) {
        onUserConnectionRequested(connectedTarget)
        shareRequestId?.let { onShareTargetSelected(it, connectedTarget, false) }
        homeViewModel.onBluetoothTargetSelected(connectedTarget, wifiSelectionRequestId)
        return
    }
    // Only AwaitingAcceptance, Preparing and Running count as active. Every other state allows an
    // immediate connection.
    val hasActiveTransfer = when (transferViewModel.uiState.value.transferState) {
        is TransferState.AwaitingAcceptance,
        is TransferState.Preparing,
        is TransferState.Running -> true

        else -> false
    }
    val hasActiveCast = castViewModel.uiState.value.isNowPlayingVisible
    // An active transfer or visible cast holds the chosen target and both request ids as a pending
    // switch instead of connecting now. The three pending values are always set together and
    // cleared together.
    if (hasActiveTransfer || hasActiveCast) {
        pendingSwitchTarget.value = target
        pendingSwitchShareRequestId.value = shareRequestId
        pendingSwitchWifiSelectionRequestId.value = wifiSelectionRequestId
    } else {
        beginTargetConnection(target, shareRequestId, wifiSelectionRequestId)
    }
}

@Suppress("LongMethod", "LongParameterList")
private fun handleShareSelectionCancelled(
    onShareSelectionCancelled: (Long) -> Unit,
    homeViewModel: HomeViewModel,
    deviceViewModel: DeviceViewModel,
    isDevicePickerVisible: MutableState<Boolean>,
    devicePickerShareRequestId: MutableState<Long?>,
    devicePickerWifiSelectionRequestId: MutableState<Long?>,
    pendingSwitchShareRequestId: MutableState<Long?>,
    pendingSwitchWifiSelectionRequestId: MutableState<Long?>,
    devicePickerGeneration: MutableState<Long>,
    pendingSwitchTarget: MutableState<DeviceTarget?>,
    shareRequestId: Long?,
    wifiSelectionRequestId: Long?
) {
    // Only requests being replaced are cancelled. An id equal to the incoming one carries over and
    // stays open.
    if (isDevicePickerVisible.value) {
        if (devicePickerShareRequestId.value != shareRequestId) {
            devicePickerShareRequestId.value?.let(onShareSelectionCancelled)
        }
        if (devicePickerWifiSelectionRequestId.value != wifiSelectionRequestId) {
            homeViewModel.cancelWifiTargetSelection(devicePickerWifiSelectionRequestId.value)
        }
    }
    if (pendingSwitchShareRequestId.value != shareRequestId) {
        pendingSwitchShareRequestId.value?.let(onShareSelectionCancelled)
    }
    if (pendingSwitchWifiSelectionRequestId.value != wifiSelectionRequestId) {
        homeViewModel.cancelWifiTargetSelection(pendingSwitchWifiSelectionRequestId.value)
    }
    // Reopening drops any pending switch. The picker then owns the incoming request ids.
    devicePickerGeneration.value += 1
    devicePickerShareRequestId.value = shareRequestId
    devicePickerWifiSelectionRequestId.value = wifiSelectionRequestId
    pendingSwitchTarget.value = null
    pendingSwitchShareRequestId.value = null
    pendingSwitchWifiSelectionRequestId.value = null
    // Scanning is cancelled only when the picker was hidden. If it is already visible, its scan
    // keeps running.
    if (!isDevicePickerVisible.value) {
        deviceViewModel.onAction(DeviceUiAction.CancelScan)
        isDevicePickerVisible.value = true
    }
}

internal fun getLatestOpenDevicePicker(
    latestOpenDevicePicker: State<(Long?, Long?) -> Unit>
): (Long?, Long?) -> Unit {
    // The State is read at call time, so a caller holding this getter still gets the newest
    // lambda.
    return latestOpenDevicePicker.value
}

@Composable
private fun observeDevicePickerLifecycle(
    lifecycleOwner: LifecycleOwner,
    shouldRetainDeviceSelectionOnStop: () -> Boolean,
    onShareSelectionCancelled: (Long) -> Unit,
    homeViewModel: HomeViewModel,
    deviceViewModel: DeviceViewModel,
    isDevicePickerVisible: MutableState<Boolean>,
    devicePickerShareRequestId: MutableState<Long?>,
    devicePickerGeneration: MutableState<Long>,
    devicePickerWifiSelectionRequestId: MutableState<Long?>
) {
    DisposableEffect(lifecycleOwner, deviceViewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && isDevicePickerVisible.value) {
                // Retaining on stop leaves the picker open and keeps its share and Wi-Fi requests
                // pending.
                if (shouldRetainDeviceSelectionOnStop()) return@LifecycleEventObserver
                devicePickerShareRequestId.value?.let(onShareSelectionCancelled)
                devicePickerGeneration.value += 1
                homeViewModel.cancelWifiTargetSelection(devicePickerWifiSelectionRequestId.value)
                isDevicePickerVisible.value = false
                deviceViewModel.onAction(DeviceUiAction.CancelScan)
                deviceViewModel.onAction(DeviceUiAction.CancelPairedClassicDevices)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Unlike ON_STOP, disposal closes the picker without cancelling its share or Wi-Fi
        // requests.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            if (isDevicePickerVisible.value) {
                devicePickerGeneration.value += 1
                deviceViewModel.onAction(DeviceUiAction.CancelScan)
                deviceViewModel.onAction(DeviceUiAction.CancelPairedClassicDevices)
                isDevicePickerVisible.value = false
            }
        }
    }
}

private fun getReceiveRecordsUiState(
    receiveRecordsUiState: State<ReceiveRecordsUiState>
) = receiveRecordsUiState.value

internal fun getAccountUiState(
    accountUiState: State<AccountUiState>
) = accountUiState.value

internal fun getPrivacyUiState(
    privacyUiState: State<PrivacyUiState>
) = privacyUiState.value

private fun getShareUiState(
    shareUiState: State<ShareUiState>
) = shareUiState.value

private fun getFleetUiState(
    fleetUiState: State<FleetUiState>
) = fleetUiState.value

private fun getAppUpdateUiState(
    appUpdateUiState: State<AppUpdateUiState>
) = appUpdateUiState.value

internal fun getOnHandwritingSent(
    onHandwritingSent: State<() -> Unit>
): () -> Unit {
    return onHandwritingSent.value
}

private fun getCurrentBackStackEntry(
    currentBackStackEntry: State<NavBackStackEntry?>
) = currentBackStackEntry.value

@Composable
private fun AirPushNavigationBar(
    navController: NavHostController,
    currentRoute: String
) {
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    val screenWidth = LocalConfiguration.current.screenWidthDp.dp
    val destinations = listOf(
        TopDestination("home", R.string.airpush_tab_home, R.drawable.nav_home_on, R.drawable.nav_home_off),
        TopDestination("device", R.string.airpush_tab_device, R.drawable.nav_device_on, R.drawable.nav_device_off),
        TopDestination("mine", R.string.airpush_tab_mine, R.drawable.nav_mine_on, R.drawable.nav_mine_off)
    )
    // Maps every route to the tab it is shown under.
    val selectedTopRoute = when (currentRoute) {
        "home", "phone_cast", "handwriting", "touch_pad", "file_transfer", "receive_records" -> "home"
        "mine", "fleet", "device_share", "cloud", "my_shares", "privacy", "app_update",
        "more", "login", "register", "forgot_password" -> "mine"
        else -> "device"
    }
    // Any route not listed in the mapping above highlights the device tab.
    NavigationBar(
        modifier = Modifier
            .height(screenHeight * 0.1034f)
            .dropShadow(
                shape = NAVIGATION_BAR_SHAPE,
                shadow = NAVIGATION_BAR_SHADOW
            )
            .clip(NAVIGATION_BAR_SHAPE),
        containerColor = NAVIGATION_BAR_BACKGROUND,
        tonalElevation = 0.dp,
        windowInsets = WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal)
    ) {
        val isCurrentRouteTop = currentRoute in topRoutes
        destinations.forEach { destination ->
            val selected = selectedTopRoute == destination.route
            // Remembered per loop position, which holds because the three destinations keep a
            // fixed order.
            val interactionSource = remember { MutableInteractionSource() }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .selectable(
                        selected = selected,
                        interactionSource = interactionSource,
                        indication = null,
                        role = Role.Tab,
                        onClick = remember(currentRoute, destination, navController, isCurrentRouteTop) {
                            {
                                // The click lambda is re-remembered when these keys change, so it
                                // never acts on a stale route.
                                selectTopDestination(
                                    currentRoute = currentRoute,
                                    destination = destination,
                                    navController = navController,
                                    isCurrentRouteTop = isCurrentRouteTop
                                )
                            }
                        }
                    ),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(if (selected) destination.selectedIconRes else destination.unselectedIconRes),
                    contentDescription = stringResource(destination.labelRes),
                    modifier = Modifier.size(screenWidth * 0.0587f, screenHeight * 0.0267f)
                )
                Text(
                    text = stringResource(destination.labelRes),
                    color = if (selected) NAVIGATION_SELECTED_TEXT else NAVIGATION_UNSELECTED_TEXT,
                    fontSize = 12.sp
                )
            }
        }
    }
}


private fun onCastSheetDestinationSelected(
    onCastMediaSelected: (String, String) -> Unit,
    transferViewModel: TransferViewModel,
    isPhoneCastSheetVisible: MutableState<Boolean>,
    destination: PhoneCastSheetDestination
) {
    // The sheet is hidden in every branch before acting, including before the web link dialog
    // opens.
    setPhoneCastSheetVisible(isPhoneCastSheetVisible, false)
    when (destination) {
        // The first argument is the media kind and the second the MIME pattern passed on.
        PhoneCastSheetDestination.VIDEO -> onCastMediaSelected("video", "video/*")
        PhoneCastSheetDestination.MUSIC -> onCastMediaSelected("audio", "audio/*")
        PhoneCastSheetDestination.IMAGE -> onCastMediaSelected("image", "image/*")
        PhoneCastSheetDestination.ONLINE_LINK -> transferViewModel.onAction(TransferUiAction.ShowWebLinkDialog)
    }
}

private fun onCastOnlineLinkConfirmed(
    onCastOnlineLink: (String) -> Unit,
    isCastOnlineLinkDialogVisible: MutableState<Boolean>,
    castOnlineLinkDraft: MutableState<String>
) {
    // The draft is read before it is cleared, so swapping the last two steps would send an empty
    // link.
    setCastOnlineLinkDialogVisible(isCastOnlineLinkDialogVisible, false)
    onCastOnlineLink(getCastOnlineLinkDraft(castOnlineLinkDraft))
    setCastOnlineLinkDraft(castOnlineLinkDraft, "")
}

private fun onEnableHotspotConfirmed(
    onOpenHotspotSettings: () -> Unit,
    isEnableHotspotDialogVisible: MutableState<Boolean>
) {
    // The dialog is dismissed before leaving for hotspot settings.
    setEnableHotspotDialogVisible(isEnableHotspotDialogVisible, false)
    onOpenHotspotSettings()
}

private fun findUiStateValue(findUiState: State<FindUiState>): FindUiState = findUiState.value

private fun cancelControlAuthorization(
    onCancelControlAuthorization: (String) -> Unit,
    pending: AirPushDeviceLink.AuthorizationPrompt
) {
    // Only the request id of the pending prompt is passed to the cancel handler.
    onCancelControlAuthorization(pending.requestId)
}
