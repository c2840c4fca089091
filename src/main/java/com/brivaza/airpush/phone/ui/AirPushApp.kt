/*
 * Builds the phone app's root Compose tree: remembered MutableState holders for dialogs and device
 * selection, view model state collected with the lifecycle, keyed effects, a Scaffold with a
 * bottom bar and NavHost, and dialogs and sheets drawn on top. Device selection runs from the
 * picker through handleDeviceTargetSelected to either a switch confirmation or
 * handleBluetoothTargetRequest, whose permission callback finishes it. A picker generation and a
 * target request generation are bumped whenever a picker or request is replaced, and picker,
 * switch and permission callbacks holding an older value do nothing. The remaining helpers map
 * destinations to routes and wrap state reads and writes.
 */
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
import com.brivaza.airpush.feature.device.DeviceSettingsUiEffect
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
import com.brivaza.airpush.feature.transfer.HandwritingScreen
import com.brivaza.airpush.feature.transfer.HandwritingUiState
import com.brivaza.airpush.feature.transfer.HandwritingViewModel
import com.brivaza.airpush.feature.transfer.HandwritingViewModelFactory
import com.brivaza.airpush.feature.transfer.R as TransferR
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

/**
 * Fraction of the screen height given to the navigation bar, so the bar scales with the device
 * instead of using a fixed height; on a screen 800 dp tall the bar is 800 × 0.1034 ≈ 82.7 dp.
 */
private const val NAVIGATION_BAR_HEIGHT_RATIO = 0.1034f

/**
 * Fraction of the screen height used for each tab icon's height; an 800 dp tall screen gives about
 * 21.4 dp.
 */
private const val NAVIGATION_ICON_HEIGHT_RATIO = 0.0267f

/**
 * Fraction of the screen width used for each tab icon's width, so width and height scale
 * separately; a 360 dp wide screen gives about 21.1 dp.
 */
private const val NAVIGATION_ICON_WIDTH_RATIO = 0.0587f


/**
 * Public log tag. navigateToTab logs with the same text written as a literal, so editing only this
 * constant does not change the tag of that log line.
 */
const val NAVIGATION_TAG = "AirPushNavigation"

/**
 * Routes reachable without a session. In this file they only affect the status bar: on these
 * routes the icons are not switched to the dark appearance.
 */
val unauthenticatedRoutes = setOf("login", "register", "forgot_password")

/**
 * The three tab roots. They decide the status bar icon appearance, and in the navigation bar,
 * whether the current route is one of them decides if tab state is saved and restored.
 */
private val topRoutes = setOf("home", "device", "mine")

/**
 * Rounded only at the top, so the bar meets the bottom edge of the screen squarely; the same shape
 * is given to the drop shadow and to the clip so both outlines match.
 */
private val NAVIGATION_BAR_SHAPE = RoundedCornerShape(
    topStart = 16.dp,
    topEnd = 16.dp,
    bottomStart = 0.dp,
    bottomEnd = 0.dp
)

private val NAVIGATION_BAR_BACKGROUND = Color(0xFFFEFEFE)


/**
 * Shadow for the navigation bar; its negative y offset moves the shadow 4 dp upward, so it falls
 * over the content above the bar rather than past the bottom of the screen.
 */
private val NAVIGATION_BAR_SHADOW = Shadow(
    radius = 11.2.dp,
    color = Color(0x26C8CDD8),
    spread = 2.dp,
    offset = DpOffset(0.dp, (-4).dp)
)

/**
 * Label color of the selected tab. Unselected labels use the color below, while icons switch
 * between two drawables instead of being tinted.
 */
private val NAVIGATION_SELECTED_TEXT = Color(0xFF006CF8)

private val NAVIGATION_UNSELECTED_TEXT = Color(0xFFD3D5D9)

// Draws the app edge to edge with transparent system bars.
@Composable
private fun AirPushImmersiveSystemBars(useDarkStatusBarIcons: Boolean) {
    // The current view is the route to the hosting window and to its insets controller.
    val view = LocalView.current
    // SideEffect runs after every successful recomposition of this function, so the window
    // settings follow useDarkStatusBarIcons whenever the caller passes a new value.
    SideEffect {
        // Nothing is changed when the view's context is not itself an Activity, for example when
        // it is wrapped in another Context.
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        // Lets content draw behind the status and navigation bars. The Scaffold in AirPushApp
        // passes zero content insets, so screens have to handle the system bar insets themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.Transparent.toArgb()
        window.navigationBarColor = Color.Transparent.toArgb()
        // With contrast enforcement turned off, the system does not add its own scrim behind the
        // transparent bars.
        window.isStatusBarContrastEnforced = false
        window.isNavigationBarContrastEnforced = false

        // On the insets controller a light appearance means dark icons, so the status bar icons
        // are dark only when the caller asks for it, and the navigation bar is set to the light
        // appearance unconditionally.
        WindowCompat.getInsetsController(window, view).apply {
            isAppearanceLightStatusBars = useDarkStatusBarIcons
            isAppearanceLightNavigationBars = true
        }
    }
}


// Entry composable: gives defaults to its optional parameters and draws the whole app under
// AirPushTheme.
@Composable
internal fun AirPushApp(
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
    boundDeviceIdProvider: () -> String,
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
    navController: NavHostController = rememberNavController(),
) {
    AirPushTheme {
        // The holders below use plain remember, so they reset when this composable leaves
        // composition or the activity is recreated. Only the two agreement flags use
        // rememberSaveable and survive configuration changes.
        val isStoragePermissionDialogVisible = remember { mutableStateOf(false) }
        val isDevicePickerVisible = remember { mutableStateOf(false) }
        // Picker generation. It is bumped when the picker opens, is dismissed, is closed by the
        // lifecycle or hands over a target. Picker and switch-dialog callbacks capture the value
        // during composition and act only while it is unchanged.
        val devicePickerGeneration = remember { mutableStateOf(0L) }
        // Share and Wi-Fi selection request ids served by the picker that is open now. They are
        // cancelled if the picker is dismissed or reopened for different ids.
        val devicePickerShareRequestId = remember { mutableStateOf<Long?>(null) }
        val devicePickerWifiSelectionRequestId = remember { mutableStateOf<Long?>(null) }
        // Ids kept with pendingSwitchTarget while the interrupt confirmation is shown, so the
        // dialog can either pass them on or cancel them.
        val pendingSwitchShareRequestId = remember { mutableStateOf<Long?>(null) }
        val pendingSwitchWifiSelectionRequestId = remember { mutableStateOf<Long?>(null) }
        // Ids of the latest Bluetooth connection request. The identity failure dialog below reads
        // them to continue or cancel that request.
        val lastRequestedShareRequestId = remember { mutableStateOf<Long?>(null) }
        val lastRequestedWifiSelectionRequestId = remember { mutableStateOf<Long?>(null) }
        // Target waiting for confirmation because a transfer or cast is active; any non-null value
        // shows the switch dialog.
        val pendingSwitchTarget = remember { mutableStateOf<DeviceTarget?>(null) }
        // A non-null target shows the identity dialog. The code chooses between the
        // legacy-identity and the changed-identity texts and decides how the retry rewrites the
        // target.
        val identityFailureTarget = remember { mutableStateOf<DeviceTarget?>(null) }
        val identityFailureCode = remember { mutableStateOf<String?>(null) }
        // Latest target passed to handleBluetoothTargetRequest and its request counter. The
        // permission callback compares both with the values it captured, to drop results that
        // arrive late.
        val lastRequestedTarget = remember { mutableStateOf<DeviceTarget?>(null) }
        val targetRequestGeneration = remember { mutableStateOf(0L) }
        val isFileTransferSheetVisible = remember { mutableStateOf(false) }
        val isPhoneCastSheetVisible = remember { mutableStateOf(false) }
        val isCastOnlineLinkDialogVisible = remember { mutableStateOf(false) }
        // Text of the cast online link dialog, held here so it survives recompositions while the
        // dialog is open.
        val castOnlineLinkDraft = remember { mutableStateOf("") }
        val isEnableHotspotDialogVisible = remember { mutableStateOf(false) }
        val isChangePasswordSubmitting = remember { mutableStateOf(false) }
        val isChangePasswordLinkSent = remember { mutableStateOf(false) }
        val changePasswordError = remember { mutableStateOf<String?>(null) }
        val isMoreFeaturesDialogVisible = remember { mutableStateOf(false) }
        val showDisconnectDialog = remember { mutableStateOf(false) }
        val showDisconnectSuccessDialog = remember { mutableStateOf(false) }
        // Seeded once from hasMapConsent() on first composition. Later changes behind that
        // provider are not read again here.
        val isMapConsentGranted = remember { mutableStateOf(hasMapConsent()) }
        val accountMessage = remember { mutableStateOf<String?>(null) }
        val accountMessageIsError = remember { mutableStateOf(false) }
        val registrationChallengeId = remember { mutableStateOf<String?>(null) }
        val registrationResendAfterSeconds = remember { mutableStateOf(0L) }
        val loginAgreementChecked = rememberSaveable { mutableStateOf(false) }
        val registerAgreementChecked = rememberSaveable { mutableStateOf(false) }
        val isForgotResetLinkSent = remember { mutableStateOf(false) }
        val connectionSelectedTarget = remember { mutableStateOf<DeviceTarget?>(null) }
        val latestDeviceSettingsEffect = remember { mutableStateOf<DeviceSettingsUiEffect?>(null) }
        val deviceSettingsEffectSequence = remember { mutableStateOf(0) }
        // Obtained with viewModel() outside the NavHost, so these instances belong to the
        // enclosing ViewModelStoreOwner rather than to a back stack entry and outlive route
        // changes. Each factory is used only when that owner has no instance of the class yet.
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
        // MineViewModel has no factory class of its own, so an inline viewModelFactory initializer
        // supplies its session-observing use case.
        val mineViewModel =
            viewModel<MineViewModel>(
                factory =
                    viewModelFactory {
                        initializer { MineViewModel(appContainer.observeAccountSessionUseCase) }
                    },
            )
        // collectAsStateWithLifecycle stops collecting below STARTED and resumes with the latest
        // value. The State objects themselves are handed down, so each .value read happens in the
        // composable that needs it.
        val homeUiState = homeViewModel.uiState.collectAsStateWithLifecycle()
        val deviceUiState = deviceViewModel.uiState.collectAsStateWithLifecycle()
        val deviceSettingsUiState = deviceSettingsViewModel.uiState.collectAsStateWithLifecycle()
        val mineUiState = mineViewModel.uiState.collectAsStateWithLifecycle()
        val transferUiState = transferViewModel.uiState.collectAsStateWithLifecycle()
        val castUiState = castViewModel.uiState.collectAsStateWithLifecycle()
        // Shared by the two lifecycle observers below and captured by beginTargetConnection for
        // its permission callback.
        val lifecycleOwner = LocalLifecycleOwner.current

        // Starts the Bluetooth permission request for a target. The lambda is rebuilt on each
        // recomposition, but it only captures the remembered holders, which stay the same objects,
        // so an older copy still updates the same state.
        val beginTargetConnection: (DeviceTarget, Long?, Long?) -> Unit = { target, shareRequestId, wifiSelectionRequestId ->
            handleBluetoothTargetRequest(
                deviceViewModel, onBluetoothRequested, devicePickerGeneration, isDevicePickerVisible,
                targetRequestGeneration, lastRequestedTarget, lastRequestedShareRequestId,
                lastRequestedWifiSelectionRequestId, lifecycleOwner, onUserConnectionRequested, homeViewModel,
                onShareSelectionCancelled, onShareTargetSelected, target, shareRequestId, wifiSelectionRequestId,
            )
        }
        // Entry point for a target chosen in the picker or passed up by the device effects.
        // handleDeviceTargetSelected may reuse the current connection, hold the target for a
        // switch confirmation, or call beginTargetConnection.
        val requestTargetConnection: (DeviceTarget, Long?, Long?) -> Unit = { target, shareRequestId, wifiSelectionRequestId ->
            handleDeviceTargetSelected(
                deviceViewModel, onUserConnectionRequested, homeViewModel, transferViewModel, castViewModel,
                beginTargetConnection, devicePickerGeneration, isDevicePickerVisible, devicePickerShareRequestId,
                devicePickerWifiSelectionRequestId, onShareTargetSelected, pendingSwitchTarget,
                pendingSwitchShareRequestId, pendingSwitchWifiSelectionRequestId, target, shareRequestId,
                wifiSelectionRequestId,
            )
        }
        // Opens or retargets the picker for the given share and Wi-Fi request ids.
        // handleShareSelectionCancelled cancels the ids that the picker or a pending switch held
        // before, unless they equal the new ones.
        val openDevicePicker: (Long?, Long?) -> Unit = { shareRequestId, wifiSelectionRequestId ->
            handleShareSelectionCancelled(
                onShareSelectionCancelled, homeViewModel, deviceViewModel, isDevicePickerVisible,
                devicePickerShareRequestId, devicePickerWifiSelectionRequestId, pendingSwitchShareRequestId,
                pendingSwitchWifiSelectionRequestId, devicePickerGeneration, pendingSwitchTarget, shareRequestId,
                wifiSelectionRequestId,
            )
        }
        // The effect below is not restarted on every recomposition, so it reads the lambda through
        // this State in order to call the newest one.
        val latestOpenDevicePicker = rememberUpdatedState(openDevicePicker)

        // Reruns when the home request flag or the pending share id changes.
        LaunchedEffect(homeUiState.value.isDevicePickerRequested, pendingShareRequestId) {
            // DevicePickerSyncEffect is constructed from the current values and invoked at once
            // inside the effect.
            DevicePickerSyncEffect(
                pendingShareRequestId, homeViewModel, homeUiState, latestOpenDevicePicker, isDevicePickerVisible,
            )()
        }
        // Reports the scene as active on ON_RESUME and inactive on ON_STOP. ON_START and ON_PAUSE
        // are ignored, so between pause and stop it stays active. Removing the observer on dispose
        // stops a replaced owner from sending duplicate reports.
        DisposableEffect(lifecycleOwner) {
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> deviceViewModel.onSceneActiveChanged(isActive = true)
                    Lifecycle.Event.ON_STOP -> deviceViewModel.onSceneActiveChanged(isActive = false)
                    else -> Unit
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }
        // A second lifecycle observer, scoped to the picker, that closes the picker on stop and
        // when the effect is disposed.
        observeDevicePickerLifecycle(
            lifecycleOwner, shouldRetainDeviceSelectionOnStop, onShareSelectionCancelled, homeViewModel,
            deviceViewModel, isDevicePickerVisible, devicePickerShareRequestId, devicePickerGeneration,
            devicePickerWifiSelectionRequestId,
        )
        // Keyed on the failure code, so the same code twice in a row does not reopen the dialog.
        LaunchedEffect(deviceUiState.value.failureCode) {
            clearIdentityFailure(deviceUiState, lastRequestedTarget, identityFailureTarget, identityFailureCode)
        }
        val receiveRecordsUiState = receiveRecordsViewModel.uiState.collectAsStateWithLifecycle()
        val accountUiState = accountViewModel.uiState.collectAsStateWithLifecycle()
        // The session from the account view model overrides the account fields of the mine state.
        // Blank strings become null, and the display name falls back to the email: a blank display
        // name with a non-blank email shows the email. With no session every field is null and
        // isLoggedIn is false.
        val mineSession = accountUiState.value.session
        val resolvedMineUiState =
            mineUiState.value.copy(
                isLoggedIn = mineSession != null,
                accountDisplayName = mineSession?.displayName?.takeIf { it.isNotBlank() }
                    ?: mineSession?.email?.takeIf { it.isNotBlank() },
                accountEmail = mineSession?.email?.takeIf { it.isNotBlank() },
                accountAvatarUrl = mineSession?.avatarUrl?.takeIf { it.isNotBlank() },
            )
        val privacyUiState = privacyViewModel.uiState.collectAsStateWithLifecycle()
        // Runs on first composition and again each time the revoking flag changes, in either
        // direction, handing resetConsentRevocationState every picker, switch, request and sheet
        // holder.
        LaunchedEffect(privacyUiState.value.isRevokingConsents) {
            resetConsentRevocationState(
                isMapConsentGranted, privacyUiState, devicePickerGeneration, targetRequestGeneration,
                isDevicePickerVisible, devicePickerShareRequestId, devicePickerWifiSelectionRequestId,
                pendingSwitchTarget, pendingSwitchShareRequestId, pendingSwitchWifiSelectionRequestId,
                lastRequestedTarget, lastRequestedShareRequestId, lastRequestedWifiSelectionRequestId,
                isFileTransferSheetVisible, isPhoneCastSheetVisible, isCastOnlineLinkDialogVisible,
                isEnableHotspotDialogVisible,
            )
        }
        val shareUiState = shareViewModel.uiState.collectAsStateWithLifecycle()
        val fleetUiState = fleetViewModel.uiState.collectAsStateWithLifecycle()
        val appUpdateUiState = appUpdateViewModel.uiState.collectAsStateWithLifecycle()
        // Only the language part of the default locale is checked, ignoring case. Any "zh" locale,
        // whatever its region, gives "zh-CN", and every other language gives "en-US".
        val feedbackLanguage = if (Locale.getDefault().language.equals("zh", ignoreCase = true)) {
            "zh-CN"
        } else {
            "en-US"
        }
        // Receives the same change-password, reset-link, message and registration holders that are
        // also passed into the nav graph below.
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
        // Chosen once, from the session present on first composition: no session starts at
        // "login", a session starts at "home". A later sign-in or sign-out does not change it;
        // navigation after that goes through the effect keyed on the account id.
        val startDestination = remember {
            if (accountViewModel.uiState.value.session == null) "login" else "home"
        }
        // Wi-Fi permission requests are handled only while at least STARTED.
        LaunchedEffect(homeViewModel, lifecycleOwner) {
            // Keyed on the view model and the lifecycle owner, so a new instance of either
            // restarts the collection.
            collectWifiPermissionRequests(lifecycleOwner, homeViewModel, onWifiPermissionCancelled, onWifiRequested)
        }
        // Restarts the collection of home effects if initialGpsEnabled changes. The storage
        // dialog, sheet and hotspot flags are passed in with the host callbacks.
        LaunchedEffect(homeViewModel, initialGpsEnabled) {
            collectHomeUiEffects(
                homeViewModel, initialGpsEnabled, navController, systemCapabilityHost, onOpenSystemWifiSettings,
                onGpsRequested, onStorageAccessReady, onHomeFailure, onHomeStatus, isStoragePermissionDialogVisible,
                isFileTransferSheetVisible, isPhoneCastSheetVisible, isEnableHotspotDialogVisible,
            )
        }
        // The device effects get picker and connect lambdas with no share or Wi-Fi request id, so
        // those flows carry no request that would need cancelling.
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
        // The message is resolved during composition because the effect callback cannot call
        // stringResource. rememberUpdatedState lets the effect, keyed only on the view model, call
        // the newest onHomeStatus.
        val handwritingSentMessage = stringResource(R.string.touch_handwriting_sent)
        val onHandwritingSent = rememberUpdatedState({ onHomeStatus(handwritingSentMessage) })
        LaunchedEffect(handwritingViewModel) {
            collectHandwritingUiEffects(handwritingViewModel, onHomeFailure, onHandwritingSent)
        }
        LaunchedEffect(receiveRecordsViewModel) {
            // Keyed on the receive-records view model. Its listener is built with the host's share
            // and failure callbacks and invoked at once.
            ReceiveRecordsEffectListener(receiveRecordsViewModel, onShareReceivedFiles, onHomeFailure)()
        }
        val navBackStackEntry = navController.currentBackStackEntryAsState()
        // Before the back stack reports an entry, the start destination stands in for the route.
        // The value is the route pattern, such as "privacy_document/{type}", not the filled-in
        // path, which is why patterns appear in the route sets.
        val currentRoute = getCurrentBackStackEntry(navBackStackEntry)?.destination?.route ?: startDestination
        // Keyed on account id and route, so it reruns on sign-in, sign-out, account change and
        // navigation.
        LaunchedEffect(accountUiState.value.session?.accountId, currentRoute) {
            AuthGateRedirect(currentRoute, navController, accountUiState)()
        }
        // The bar needs a session and a route outside this list. For example, "home" with a
        // session shows it, "device_settings" hides it, and without a session it is hidden on
        // every route. Routes not listed, such as "touch_pad" or "phone_cast", keep it.
        val hasBottomBar =
            accountUiState.value.session != null &&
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
        // Logs once per route change, the first route included.
        LaunchedEffect(currentRoute) {
            RouteChangeLogger(currentRoute)()
        }
        // Dark status bar icons are used on secondary pages only: "home" or "login" passes false,
        // and "device_settings" passes true.
        AirPushImmersiveSystemBars(currentRoute !in topRoutes && currentRoute !in unauthenticatedRoutes)
        // Content window insets are zero, so the padding handed to the content carries only the
        // bottom bar's height.
        Scaffold(
            bottomBar = {
                AirPushBottomBarContent(
                    hasBottomBar = hasBottomBar,
                    castViewModel = castViewModel,
                    navController = navController,
                    currentRoute = currentRoute,
                    castUiStateDelegate = castUiState,
                )
            },
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { paddingValues ->
            AirPushNavHostContent(
                navController = navController,
                startDestination = startDestination,
                hasBottomBar = hasBottomBar,
                homeUiStateDelegate = homeUiState,
                homeViewModel = homeViewModel,
                deviceUiStateDelegate = deviceUiState,
                deviceViewModel = deviceViewModel,
                deviceSettingsUiStateDelegate = deviceSettingsUiState,
                deviceSettingsViewModel = deviceSettingsViewModel,
                findViewModel = findViewModel,
                feedbackViewModel = feedbackViewModel,
                feedbackLanguage = feedbackLanguage,
                onMapConsentRequested = onMapConsentRequested,
                onFindLocationPermissionRequested = onFindLocationPermissionRequested,
                onFindLocationPermissionCancelled = onFindLocationPermissionCancelled,
                resolvedMineUiState = resolvedMineUiState,
                mineViewModel = mineViewModel,
                accountUiStateDelegate = accountUiState,
                accountViewModel = accountViewModel,
                privacyUiStateDelegate = privacyUiState,
                privacyViewModel = privacyViewModel,
                shareUiStateDelegate = shareUiState,
                shareViewModel = shareViewModel,
                fleetUiStateDelegate = fleetUiState,
                appUpdateUiStateDelegate = appUpdateUiState,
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
                receiveRecordsUiStateDelegate = receiveRecordsUiState,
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
                innerPadding = paddingValues,
            )
        }
        // Generation and ids are captured during this composition. Every sheet callback passes the
        // captured generation, so once the picker is reopened, dismissed or hands over a target,
        // callbacks from the older sheet do nothing. Example: opened at generation 4, a dismissal
        // moves it to 5, and a late scan click carrying 4 is ignored.
        if (isDevicePickerVisible.value) {
            val pickerGeneration = devicePickerGeneration.value
            val shareRequestId = devicePickerShareRequestId.value
            val wifiSelectionRequestId = devicePickerWifiSelectionRequestId.value
            DeviceSwitchBottomSheet(
                deviceUiState.value,
                {
                    onDevicePickerDismissed(
                        pickerGeneration, shareRequestId, onShareSelectionCancelled, homeViewModel,
                        wifiSelectionRequestId, deviceViewModel, devicePickerGeneration, isDevicePickerVisible,
                    )
                },
                { targetAddress -> onScanNearbyRequested(pickerGeneration, deviceViewModel, devicePickerGeneration, targetAddress) },
                { onCancelScanRequested(pickerGeneration, deviceViewModel, devicePickerGeneration) },
                { onLoadPairedRequested(pickerGeneration, deviceViewModel, devicePickerGeneration) },
                { onCancelPairedRequested(pickerGeneration, deviceViewModel, devicePickerGeneration) },
                { target ->
                    onPairedTargetSelected(
                        pickerGeneration, deviceViewModel, devicePickerGeneration, requestTargetConnection,
                        shareRequestId, wifiSelectionRequestId, target,
                    )
                },
                { target ->
                    onSavedTargetSelected(
                        pickerGeneration, deviceViewModel, devicePickerGeneration, requestTargetConnection,
                        shareRequestId, wifiSelectionRequestId, target,
                    )
                },
                { target ->
                    onNearbyTargetSelected(
                        pickerGeneration, deviceViewModel, devicePickerGeneration, requestTargetConnection,
                        shareRequestId, wifiSelectionRequestId, target,
                    )
                },
            )
        }
        // Confirm and dismiss act only while the picker generation is unchanged and this target is
        // still pending, so a replaced dialog cannot act on another request's ids.
        pendingSwitchTarget.value?.let { target ->
            val switchGeneration = devicePickerGeneration.value
            val shareRequestId = pendingSwitchShareRequestId.value
            val wifiSelectionRequestId = pendingSwitchWifiSelectionRequestId.value
            ConfirmActionDialog(
                title = stringResource(DeviceR.string.device_switch_confirm_title),
                message = stringResource(DeviceR.string.device_switch_interrupt_message),
                confirmLabel = stringResource(DeviceR.string.device_switch_confirm),
                onConfirm = {
                    onPendingSwitchConfirmed(
                        switchGeneration, target, beginTargetConnection, shareRequestId, wifiSelectionRequestId,
                        devicePickerGeneration, pendingSwitchTarget, pendingSwitchShareRequestId,
                        pendingSwitchWifiSelectionRequestId,
                    )
                },
                onDismiss = {
                    onPendingSwitchCancelled(
                        switchGeneration, target, shareRequestId, onShareSelectionCancelled, homeViewModel,
                        wifiSelectionRequestId, devicePickerGeneration, pendingSwitchTarget,
                        pendingSwitchShareRequestId, pendingSwitchWifiSelectionRequestId,
                    )
                },
                dismissLabel = stringResource(DeviceR.string.device_picker_cancel),
            )
        }
        // Uses the ids of the latest Bluetooth request, read during this composition. The failure
        // code "bluetooth_identity_unavailable" selects the legacy texts and retry, and any other
        // code selects the changed-identity ones. The message shows the display name, or the
        // address when the name is blank.
        identityFailureTarget.value?.let { target ->
            val shareRequestId = lastRequestedShareRequestId.value
            val wifiSelectionRequestId = lastRequestedWifiSelectionRequestId.value
            val isLegacyIdentity = identityFailureCode.value == "bluetooth_identity_unavailable"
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
                    onIdentityRetry(
                        beginTargetConnection, isLegacyIdentity, target, shareRequestId, wifiSelectionRequestId,
                        identityFailureTarget, identityFailureCode,
                    )
                },
                onDismiss = {
                    if (shareRequestId != null) {
                        // Dismissing cancels the share request if there is one, passes the Wi-Fi
                        // id to the home view model even when it is null, and clears the failure
                        // so the dialog closes.
                        onShareSelectionCancelled(shareRequestId)
                    }
                    homeViewModel.cancelWifiTargetSelection(wifiSelectionRequestId)
                    identityFailureTarget.value = null
                    identityFailureCode.value = null
                },
                dismissLabel = stringResource(DeviceR.string.device_picker_cancel),
            )
        }
        // Every path reports a storage permission result. Allowing reports later through the host
        // callback, and cancelling reports a denial at once.
        if (isStoragePermissionDialogVisible.value) {
            StoragePermissionDialog(
                onAllow = {
                    onStoragePermissionRequestedAction(
                        onStoragePermissionRequested, isStoragePermissionDialogVisible, homeViewModel,
                    )
                },
                onCancel = { onStoragePermissionDismissed(homeViewModel, isStoragePermissionDialogVisible) },
            )
        }
        // Shown while the share view model holds an invitation. Send and copy run the host
        // callback first and then dismiss the invitation; the device name is read from the
        // provider on each recomposition.
        shareUiState.value.pendingInvitation?.let { invitation ->
            ShareInvitationDialog(
                invitation = invitation,
                deviceName = rememberedDeviceNameProvider(),
                onSend = { text ->
                    onSendShareInvitation(text)
                    shareViewModel.onAction(ShareUiAction.DismissInvitation)
                },
                onCopy = { text ->
                    onCopyShareInvitation(text)
                    shareViewModel.onAction(ShareUiAction.DismissInvitation)
                },
                onDismiss = { shareViewModel.onAction(ShareUiAction.DismissInvitation) },
            )
        }
        // Only a confirm callback is passed, and it hides the dialog.
        if (isMoreFeaturesDialogVisible.value) {
            MoreFeaturesDialog(
                onConfirm = { isMoreFeaturesDialogVisible.value = false },
            )
        }
        // Drawn only when the caller supplies a privacy UI host.
        privacyUiHost?.let { PrivacyDialogHost(it, onShowPermissionStatus) }
        // Driven by the parameter, so the dialog stays while the caller keeps passing a token;
        // accept and reject close it only once the caller passes null.
        pendingShareInviteToken?.let { token ->
            ConfirmActionDialog(
                title = stringResource(R.string.ui_share_invite_title),
                message = stringResource(R.string.ui_share_invite_message),
                confirmLabel = stringResource(R.string.ui_accept_invite),
                onConfirm = { onAcceptShareInvite(token) },
                onDismiss = onDismissShareInvite,
                dismissLabel = stringResource(R.string.ui_reject),
            )
        }
        // Same pattern for joining a fleet: confirm hands the token to the host, and the dialog
        // stays until the caller passes null.
        pendingFleetJoinToken?.let { token ->
            ConfirmActionDialog(
                title = stringResource(R.string.fleet_join_title),
                message = stringResource(R.string.fleet_join_disclosure_message),
                confirmLabel = stringResource(R.string.fleet_join_action),
                onConfirm = { onConfirmFleetJoin(token) },
                onDismiss = onDismissFleetJoin,
                dismissLabel = stringResource(R.string.action_cancel),
            )
        }
        // Acknowledge and dismiss call the same host callback; the message resource comes from the
        // caller.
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
        // Confirm hides the dialog before sending DisconnectConfirmed; cancel only hides it.
        if (showDisconnectDialog.value) {
            DisconnectConfirmDialog(
                onConfirm = {
                    showDisconnectDialog.value = false
                    deviceViewModel.onAction(DeviceUiAction.DisconnectConfirmed)
                },
                onCancel = { showDisconnectDialog.value = false },
            )
        }
        if (showDisconnectSuccessDialog.value) {
            DisconnectSuccessDialog(
                onDismiss = { showDisconnectSuccessDialog.value = false },
            )
        }
        val startupUpdateInfo = appUpdateUiState.value.updateInfo
        // Shown only when all three conditions hold.
        if (appUpdateUiState.value.isStartupPromptVisible &&
            appUpdateUiState.value.phase == AppUpdatePhase.UPDATE_AVAILABLE &&
            startupUpdateInfo != null
        ) {
            // The update action dismisses the prompt, opens the update page when signed in and
            // starts the download; dismissing only clears the startup prompt.
            NewVersionBottomSheet(
                startupUpdateInfo,
                { onAppUpdateNavigate(appUpdateViewModel, navController, accountUiState) },
                appUpdateViewModel::dismissStartupPrompt,
            )
        }
        // The transfer sheet closes before the chosen destination acts.
        if (isFileTransferSheetVisible.value) {
            FileTransferBottomSheet(
                onDismiss = { isFileTransferSheetVisible.value = false },
                onDestinationSelected = { destination ->
                    onFileTransferDestinationSelected(
                        onTransferFileSelected, transferViewModel, navController, isFileTransferSheetVisible,
                        destination,
                    )
                },
            )
        }
        // The phone cast sheet closes before media selection or the web link dialog starts.
        if (isPhoneCastSheetVisible.value) {
            PhoneCastBottomSheet(
                onDismiss = { isPhoneCastSheetVisible.value = false },
                onDestinationSelected = { destination ->
                    onCastSheetDestinationSelected(onCastMediaSelected, transferViewModel, isPhoneCastSheetVisible, destination)
                },
            )
        }
        // Not guarded by any flag here: it receives the whole cast state and sends its actions
        // straight to the cast view model.
        CastPlaybackBottomSheet(
            state = castUiState.value,
            onAction = castViewModel::onAction,
        )
        // The draft is cleared on both send and dismiss, so the next opening starts empty.
        if (isCastOnlineLinkDialogVisible.value) {
            // Sending goes through onCastOnlineLinkConfirmed, which reads the draft before
            // clearing it.
            SendTextDialog(
                text = castOnlineLinkDraft.value,
                onTextChanged = { castOnlineLinkDraft.value = it },
                onDismiss = {
                    isCastOnlineLinkDialogVisible.value = false
                    castOnlineLinkDraft.value = ""
                },
                onSend = { onCastOnlineLinkConfirmed(onCastOnlineLink, isCastOnlineLinkDialogVisible, castOnlineLinkDraft) },
                title = stringResource(CastR.string.cast_online_link_title),
                placeholder = stringResource(CastR.string.cast_online_link_placeholder),
            )
        }
        // Opening hides the dialog before the host opens the hotspot settings.
        if (isEnableHotspotDialogVisible.value) {
            EnableHotspotDialog(
                onOpen = { onEnableHotspotConfirmed(onOpenHotspotSettings, isEnableHotspotDialogVisible) },
                onCancel = { isEnableHotspotDialogVisible.value = false },
            )
        }
        // Unlike the dialogs driven by local flags, the text dialog is driven by the transfer view
        // model: visibility, draft and sending state all come from its state, and each change is
        // sent as an action.
        if (transferUiState.value.isTextDialogVisible) {
            SendTextDialog(
                text = transferUiState.value.textDraft,
                isSending = transferUiState.value.isSendingText,
                onTextChanged = { transferViewModel.onAction(TransferUiAction.UpdateTextDraft(it)) },
                onDismiss = { transferViewModel.onAction(TransferUiAction.DismissTextDialog) },
                onSend = { transferViewModel.onAction(TransferUiAction.SendTextDraft) },
            )
        }
        // Same shape for web links. The online link choice in the phone cast sheet opens this
        // dialog through the transfer view model.
        if (transferUiState.value.isWebLinkDialogVisible) {
            SendTextDialog(
                text = transferUiState.value.webLinkDraft,
                isSending = transferUiState.value.isSendingWebLink,
                onTextChanged = { transferViewModel.onAction(TransferUiAction.UpdateWebLinkDraft(it)) },
                onDismiss = { transferViewModel.onAction(TransferUiAction.DismissWebLinkDialog) },
                onSend = { transferViewModel.onAction(TransferUiAction.SendWebLinkDraft) },
                title = stringResource(TransferR.string.transfer_send_web_link_title),
                placeholder = stringResource(TransferR.string.transfer_send_web_link_placeholder),
            )
        }
        // Shown only on the home route, even if the view model flag stays set on other routes.
        // Cancel and a tap outside both dismiss, the primary button sends SystemWifiPressed, and
        // the secondary button retries with WifiPressed.
        if (currentRoute == "home" && homeUiState.value.isWifiRecoveryVisible) {
            val dismiss = { homeViewModel.onAction(HomeUiAction.DismissWifiRecovery) }
            MoreFeaturesStyleDialog(
                title = stringResource(HomeR.string.home_wifi_failed),
                message = stringResource(HomeR.string.home_wifi_recovery_description),
                primaryLabel = stringResource(HomeR.string.home_wifi_connect_using_system),
                onPrimary = { homeViewModel.onAction(HomeUiAction.SystemWifiPressed) },
                onDismiss = dismiss,
                dismissLabel = stringResource(HomeR.string.home_wifi_recovery_cancel),
                onOutsideClick = dismiss,
                secondaryAction = MoreFeaturesDialogAction(
                    stringResource(HomeR.string.home_wifi_recovery_retry),
                    { homeViewModel.onAction(HomeUiAction.WifiPressed) },
                ),
            )
        }
        // Requires the find route and no pending sensitive disclosure; a null privacyUiHost also
        // counts as having none.
        if (currentRoute == "find_device" && privacyUiHost?.sensitiveDisclosure == null) {
            // Collected only while this block is composed, so collection starts on entering the
            // route and stops when the condition no longer holds.
            val findState by findViewModel.uiState.collectAsStateWithLifecycle()
            val failure = findState.failureCode
            // Only these two failure codes raise the not-found dialog; other codes are not handled
            // here.
            if (failure == "find_device_not_connected" || failure == "find_device_identity_missing") {
                val dismiss = {
                    Log.i("AirPushFindScreen", "event=find_device_dialog_dismiss_click code=$failure")
                    findViewModel.onAction(FindUiAction.DismissFailure)
                }
                MoreFeaturesStyleDialog(
                    title = stringResource(DeviceR.string.find_device_not_found),
                    message = null,
                    primaryLabel = stringResource(DeviceR.string.find_confirm),
                    onPrimary = dismiss,
                    onDismiss = dismiss,
                    dismissLabel = null,
                    onOutsideClick = dismiss,
                    illustration = AirPushAppIllustrations.findInfoIllustration,
                )
            }
        }
        // Only cancellation is offered: the primary button and dismiss both cancel by the prompt's
        // request id, no outside-click handler is passed, and no dismiss label is shown.
        controlAuthorizationPrompt?.let { prompt ->
            MoreFeaturesStyleDialog(
                title = stringResource(R.string.control_auth_title),
                message = stringResource(R.string.control_auth_message, prompt.shortCode),
                primaryLabel = stringResource(android.R.string.cancel),
                onPrimary = { cancelControlAuthorization(onCancelControlAuthorization, prompt) },
                onDismiss = { cancelControlAuthorization(onCancelControlAuthorization, prompt) },
                dismissLabel = null,
                onOutsideClick = null,
            )
        }
    }
}

/**
 * Puts the now-playing bar above the tab bar in the Scaffold's bottom slot, so their combined
 * height becomes the content's bottom padding. With no bottom bar nothing is emitted and that
 * padding is zero.
 */
@Composable
private fun AirPushBottomBarContent(
    hasBottomBar: Boolean,
    castViewModel: CastViewModel,
    navController: NavHostController,
    currentRoute: String,
    castUiStateDelegate: androidx.compose.runtime.State<CastUiState>,
) {
    if (hasBottomBar) {
        Column {
            CastNowPlayingBar(
                castUiStateDelegate.value,
                castViewModel::onAction,
            )
            AirPushNavigationBar(navController, currentRoute)
        }
    }
}

/**
 * Hosts the NavHost and hands every state and callback on to appNavGraph; its only logic is the
 * bottom padding.
 */
@Composable
private fun AirPushNavHostContent(
    navController: androidx.navigation.NavHostController,
    startDestination: String,
    hasBottomBar: Boolean,
    homeUiStateDelegate: State<HomeUiState>,
    homeViewModel: HomeViewModel,
    deviceUiStateDelegate: State<DeviceUiState>,
    deviceViewModel: DeviceViewModel,
    deviceSettingsUiStateDelegate: State<DeviceSettingsUiState>,
    deviceSettingsViewModel: DeviceSettingsViewModel,
    findViewModel: FindViewModel,
    feedbackViewModel: FeedbackViewModel,
    feedbackLanguage: String,
    onMapConsentRequested: ((Boolean) -> Unit) -> Unit,
    onFindLocationPermissionRequested: (String, (Boolean) -> Unit) -> Unit,
    onFindLocationPermissionCancelled: (String) -> Unit,
    resolvedMineUiState: MineUiState,
    mineViewModel: MineViewModel,
    accountUiStateDelegate: State<AccountUiState>,
    accountViewModel: AccountViewModel,
    privacyUiStateDelegate: State<PrivacyUiState>,
    privacyViewModel: PrivacyViewModel,
    shareUiStateDelegate: State<ShareUiState>,
    shareViewModel: ShareViewModel,
    fleetUiStateDelegate: State<FleetUiState>,
    appUpdateUiStateDelegate: State<AppUpdateUiState>,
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
    onDeleteAccountRequested: (() -> Boolean) -> Unit,
    privacyPublicationDetails: PrivacyPublicationDetails,
    onClearLocalDeviceRecords: () -> Unit,
    onCreateDeviceShare: (String) -> Unit,
    onRequestCloudBinding: () -> Unit,
    boundDeviceIdProvider: () -> String,
    phoneNameProvider: () -> String,
    onOpenFleetMap: () -> Unit,
    onRefreshFleet: () -> Unit,
    onCreateFleet: (String) -> Unit,
    onLeaveFleet: () -> Unit,
    onInviteFleet: () -> Unit,
    receiveRecordsUiStateDelegate: State<ReceiveRecordsUiState>,
    onOpenReceivedFile: (ReceivedFile) -> Unit,
    receiveRecordsViewModel: ReceiveRecordsViewModel,
    handwritingViewModel: HandwritingViewModel,
    touchViewModel: TouchViewModel,
    touchPadModeOrdinalProvider: () -> Int,
    onTouchPadModeChanged: (Int) -> Unit,
    latestDeviceSettingsEffect: MutableState<DeviceSettingsUiEffect?>,
    deviceSettingsEffectSequence: MutableState<Int>,
    isMapConsentGranted: androidx.compose.runtime.MutableState<Boolean>,
    connectionSelectedTarget: MutableState<DeviceTarget?>,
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
    // Only the bottom padding is used, and only while the bar is shown. Because content insets are
    // zero, it equals the measured height of the bottom bar.
    val bottomPadding = if (hasBottomBar) innerPadding.calculateBottomPadding() else 0.dp
    // Fills the screen and is then padded, so the graph occupies the space above the bar.
    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = Modifier
            .fillMaxSize()
            .padding(PaddingValues(bottom = bottomPadding)),
    ) {
        // appNavGraph returns a builder lambda, which is invoked here with this NavHost's
        // NavGraphBuilder as receiver.
        appNavGraph(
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
            homeUiState = homeUiStateDelegate,
            deviceUiState = deviceUiStateDelegate,
            deviceSettingsUiState = deviceSettingsUiStateDelegate,
            accountUiState = accountUiStateDelegate,
            privacyUiState = privacyUiStateDelegate,
            shareUiState = shareUiStateDelegate,
            fleetUiState = fleetUiStateDelegate,
            appUpdateUiState = appUpdateUiStateDelegate,
            onOpenReceivedFile = onOpenReceivedFile,
            receiveRecordsViewModel = receiveRecordsViewModel,
            receiveRecordsUiState = receiveRecordsUiStateDelegate,
            handwritingViewModel = handwritingViewModel,
            touchViewModel = touchViewModel,
            touchPadModeOrdinalProvider = touchPadModeOrdinalProvider,
            onTouchPadModeChanged = onTouchPadModeChanged,
        ).invoke(this)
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
    deviceSettingsEffectSequence: MutableState<Int>,
    isMapConsentGranted: MutableState<Boolean>,
    connectionSelectedTarget: MutableState<DeviceTarget?>,
    onMapConsentRequested: ((Boolean) -> Unit) -> Unit,
    onFindLocationPermissionRequested: (String, (Boolean) -> Unit) -> Unit,
    onFindLocationPermissionCancelled: (String) -> Unit,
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
    registrationResendAfterSeconds: MutableState<Long>,
    loginAgreementChecked: MutableState<Boolean>,
    registerAgreementChecked: MutableState<Boolean>,
    isForgotResetLinkSent: MutableState<Boolean>,
    isChangePasswordSubmitting: MutableState<Boolean>,
    isChangePasswordLinkSent: MutableState<Boolean>,
    changePasswordError: MutableState<String?>,
    onAccountLogoutRequested: () -> Unit,
    onShowUserAgreement: () -> Unit,
    onShowPrivacyPolicy: () -> Unit,
    onShowPermissionStatus: () -> Unit,
    onRevokeFeatureConsents: () -> Unit,
    canRevokeFeatureConsents: Boolean,
    canClearLocalDeviceRecords: Boolean,
    onDeleteAccountRequested: (() -> Boolean) -> Unit,
    privacyPublicationDetails: PrivacyPublicationDetails,
    onClearLocalDeviceRecords: () -> Unit,
    onCreateDeviceShare: (String) -> Unit,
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
    onOpenReceivedFile: (ReceivedFile) -> Unit,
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
                // Entering home from a secondary page, forward or back, uses the same pop-enter
                // transition; null falls back to the NavHost default.
                AirPushSecondaryPageStyle.popEnterTransition()
            } else {
                null
            }
        },
        exitTransition = {
            if (isSecondaryPageRoute(targetState.destination.route)) {
                // Leaving home for a secondary page uses the secondary exit transition; other
                // targets, such as another tab, get the default. No pop-exit transition is set for
                // home.
                AirPushSecondaryPageStyle.exitTransition()
            } else {
                null
            }
        },
        popEnterTransition = {
            if (isSecondaryPageRoute(initialState.destination.route)) {
                AirPushSecondaryPageStyle.popEnterTransition()
            } else {
                null
            }
        },
    ) {
        // Reading the state inside the destination keeps home recompositions inside this
        // destination.
        val state = homeUiState.value
        HomeScreen(
            uiState = state,
            onAction = homeViewModel::onAction,
            modifier = Modifier.fillMaxSize(),
        )
    }
    deviceNavGraph(
        navController = navController,
        isWifiConnectedProvider = { homeUiState.value.isWifiConnected },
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
    )
    mineNavGraph(
        navController = navController,
        mineUiState = resolvedMineUiState,
        mineViewModel = mineViewModel,
        accountUiState = accountUiState.value,
        accountViewModel = accountViewModel,
        privacyUiState = privacyUiState.value,
        privacyViewModel = privacyViewModel,
        shareUiState = shareUiState,
        shareViewModel = shareViewModel,
        fleetUiState = fleetUiState,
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
        receiveRecordsDestination(
            navController = navController,
            onOpenReceivedFile = onOpenReceivedFile,
            receiveRecordsViewModel = receiveRecordsViewModel,
            receiveRecordsUiState = receiveRecordsUiState,
            scope = this@secondaryComposable,
            entry = it,
        )
    }
    secondaryComposable("handwriting", emptyList()) {
        // Handwriting state is collected inside the destination, so collection runs only while it
        // is composed; back and settings both pop the back stack.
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
        // Keyed on Unit, so Enter is sent once when the destination enters composition and Exit
        // once when it leaves, giving each entry a matching exit.
        DisposableEffect(Unit) {
            touchViewModel.onAction(TouchUiAction.Enter)
            onDispose {
                touchViewModel.onAction(TouchUiAction.Exit)
            }
        }
        // The initial mode is read from the host provider on each recomposition, and mode changes
        // go back to the host through onTouchPadModeChanged.
        TouchPadScreen(
            onGesture = { gesture -> touchViewModel.onAction(TouchUiAction.SendGesture(gesture)) },
            modifier = Modifier.fillMaxSize(),
            initialModeOrdinal = touchPadModeOrdinalProvider(),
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

/**
 * These must match the route strings registered in the graph and the route sets in AirPushApp and
 * the navigation bar, which repeat them as literals.
 */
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
    // The state is read three times from the same holder, each read giving the current value; the
    // delete and share handlers are rebuilt around the view model on each recomposition.
    ReceiveRecordsScreen(
        records = getReceiveRecordsUiState(receiveRecordsUiState).records,
        deleteSuccessToken = getReceiveRecordsUiState(receiveRecordsUiState).deleteSuccessToken,
        deleteFailureToken = getReceiveRecordsUiState(receiveRecordsUiState).deleteFailureToken,
        onBack = { navController.popBackStack() },
        onOpenRecord = onOpenReceivedFile,
        onRefreshRecords = receiveRecordsViewModel::refreshRecords,
        onConfirmDeleteRecords = ReceiveRecordsDeleteHandler(receiveRecordsViewModel),
        onShareRecords = ReceiveRecordsShareHandler(receiveRecordsViewModel),
        modifier = Modifier.fillMaxSize(),
    )
}

private fun State<HandwritingUiState>.getHandwritingUiState(): HandwritingUiState = value

/**
 * A stale sheet returns at once. Otherwise the picker's share request is cancelled, the generation
 * moves on so the sheet's remaining callbacks go stale, the Wi-Fi selection is cancelled, the
 * picker is hidden, and both the nearby scan and the paired-device load are stopped.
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
    if (readDevicePickerGeneration(devicePickerGeneration) != pickerGeneration) return
    shareRequestId?.let(onShareSelectionCancelled)
    writeDevicePickerGeneration(devicePickerGeneration, readDevicePickerGeneration(devicePickerGeneration) + 1)
    homeViewModel.cancelWifiTargetSelection(wifiSelectionRequestId)
    writeDevicePickerVisible(isDevicePickerVisible, false)
    deviceViewModel.onAction(DeviceUiAction.CancelScan)
    deviceViewModel.onAction(DeviceUiAction.CancelPairedClassicDevices)
}

/**
 * Passes the scan timeout constant and the optional target address; a click from a stale sheet is
 * ignored.
 */
private fun onScanNearbyRequested(
    pickerGeneration: Long,
    deviceViewModel: DeviceViewModel,
    devicePickerGeneration: MutableState<Long>,
    targetAddress: String?,
) {
    if (readDevicePickerGeneration(devicePickerGeneration) == pickerGeneration) {
        deviceViewModel.onAction(DeviceUiAction.ScanNearby(
            DEVICE_PICKER_SCAN_TIMEOUT_MILLIS,
            targetAddress,
        ))
    }
}

/**
 * Like the scan request, this and the next two act only when the sheet's generation is current.
 */
private fun onCancelScanRequested(
    pickerGeneration: Long,
    deviceViewModel: DeviceViewModel,
    devicePickerGeneration: MutableState<Long>,
) {
    if (readDevicePickerGeneration(devicePickerGeneration) == pickerGeneration) {
        deviceViewModel.onAction(DeviceUiAction.CancelScan)
    }
}

private fun onLoadPairedRequested(
    pickerGeneration: Long,
    deviceViewModel: DeviceViewModel,
    devicePickerGeneration: MutableState<Long>,
) {
    if (readDevicePickerGeneration(devicePickerGeneration) == pickerGeneration) {
        deviceViewModel.onAction(DeviceUiAction.LoadPairedClassicDevices)
    }
}

private fun onCancelPairedRequested(
    pickerGeneration: Long,
    deviceViewModel: DeviceViewModel,
    devicePickerGeneration: MutableState<Long>,
) {
    if (readDevicePickerGeneration(devicePickerGeneration) == pickerGeneration) {
        deviceViewModel.onAction(DeviceUiAction.CancelPairedClassicDevices)
    }
}

/**
 * Looks the clicked target up again in the paired list by selection key and connects with that
 * list entry, not the clicked object. If the device has left the list nothing happens and the
 * picker stays open.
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
    if (readDevicePickerGeneration(devicePickerGeneration) != pickerGeneration) return
    deviceViewModel.uiState.value.pairedClassicDevices
        .firstOrNull { it.selectionKey() == target.selectionKey() }
        ?.let { pairedTarget ->
            requestTargetConnection(pairedTarget, shareRequestId, wifiSelectionRequestId)
        }
}

/**
 * Only the first history record is considered. It is converted to a target and has to match both
 * the selection key and the device id; otherwise the click does nothing.
 */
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
    if (readDevicePickerGeneration(devicePickerGeneration) != pickerGeneration) return
    val savedTarget = deviceViewModel.uiState.value.deviceHistory
        .firstOrNull()
        ?.toConnectionTarget()
        ?.takeIf { record ->
            record.selectionKey() == target.selectionKey() &&
                record.deviceId == target.deviceId
        }
    savedTarget?.let { record ->
        requestTargetConnection(record, shareRequestId, wifiSelectionRequestId)
    }
}

/**
 * Same lookup in the nearby list; a target that is no longer listed is ignored.
 */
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
    if (readDevicePickerGeneration(devicePickerGeneration) != pickerGeneration) return
    val currentState = deviceViewModel.uiState.value
    val nearbyTarget = currentState.nearbyDevices.firstOrNull {
        it.selectionKey() == target.selectionKey()
    }
    if (nearbyTarget != null) {
        requestTargetConnection(nearbyTarget, shareRequestId, wifiSelectionRequestId)
    }
}

/**
 * Acts only when the generation is unchanged and this target is still pending. The pending state
 * is cleared before the connection starts, so the dialog closes, and the captured ids move on with
 * the target.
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
    if (readDevicePickerGeneration(devicePickerGeneration) != pickerGeneration ||
        readPendingSwitchTarget(pendingSwitchTarget) != target
    ) {
        return
    }
    writePendingSwitchTarget(pendingSwitchTarget, null)
    writePendingSwitchShareRequestId(pendingSwitchShareRequestId, null)
    writePendingSwitchWifiSelectionRequestId(pendingSwitchWifiSelectionRequestId, null)
    beginTargetConnection(
        target,
        shareRequestId,
        wifiSelectionRequestId,
    )
}

/**
 * Same guards as confirm. Cancelling reports the share id, cancels the Wi-Fi selection and clears
 * all three pending values.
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
    if (readDevicePickerGeneration(devicePickerGeneration) != pickerGeneration ||
        readPendingSwitchTarget(pendingSwitchTarget) != target
    ) {
        return
    }
    shareRequestId?.let(onShareSelectionCancelled)
    homeViewModel.cancelWifiTargetSelection(wifiSelectionRequestId)
    writePendingSwitchTarget(pendingSwitchTarget, null)
    writePendingSwitchShareRequestId(pendingSwitchShareRequestId, null)
    writePendingSwitchWifiSelectionRequestId(pendingSwitchWifiSelectionRequestId, null)
}

/**
 * No generation check: the dialog's target and ids go straight into a new connection. A legacy
 * retry keeps the device id and allows a legacy identity; otherwise the target is sent with no
 * device id and legacy identity off, so a target with id "A" and a changed-identity code retries
 * as the same address with deviceId null.
 */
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
    writeIdentityFailureTarget(identityFailureTarget, null)
    writeIdentityFailureCode(identityFailureCode, null)
    beginTargetConnection(
        if (isLegacyIdentity) {
            target.copy(isLegacyIdentityAllowed = true)
        } else {
            target.copy(deviceId = null, isLegacyIdentityAllowed = false)
        },
        shareRequestId,
        wifiSelectionRequestId,
    )
}

/**
 * Hides the dialog first, then asks the host for storage permission under the key "home-storage".
 * Granted and denied report a result; cancelled and busy report an abort, and isBusy tells those
 * two apart. The when lists each outcome, so a new outcome value has to be handled here before the
 * code compiles.
 */
private fun onStoragePermissionRequestedAction(
    onStoragePermissionRequested: (String, (PrivacyPermissionCoordinator.Outcome) -> Unit) -> Unit,
    isStoragePermissionDialogVisible: MutableState<Boolean>,
    homeViewModel: HomeViewModel,
) {
    writeStoragePermissionDialogVisible(isStoragePermissionDialogVisible, false)
    onStoragePermissionRequested("home-storage") { outcome ->
        when (outcome) {
            PrivacyPermissionCoordinator.Outcome.GRANTED ->
                homeViewModel.onStoragePermissionResult(isGranted = true)
            PrivacyPermissionCoordinator.Outcome.DENIED ->
                homeViewModel.onStoragePermissionResult(isGranted = false)
            PrivacyPermissionCoordinator.Outcome.CANCELLED,
            PrivacyPermissionCoordinator.Outcome.BUSY ->
                homeViewModel.onStoragePermissionAborted(
                    isBusy = outcome == PrivacyPermissionCoordinator.Outcome.BUSY,
                )
        }
    }
}

/**
 * Cancelling the dialog is reported as a denial right away, without asking the system.
 */
private fun onStoragePermissionDismissed(
    homeViewModel: HomeViewModel,
    isStoragePermissionDialogVisible: MutableState<Boolean>,
) {
    writeStoragePermissionDialogVisible(isStoragePermissionDialogVisible, false)
    homeViewModel.onStoragePermissionResult(isGranted = false)
}

/**
 * Dismisses the startup prompt first. The update page opens only when there is a session, while
 * the download starts in either case.
 */
private fun onAppUpdateNavigate(
    appUpdateViewModel: AppUpdateViewModel,
    navController: NavHostController,
    accountUiState: State<AccountUiState>,
) {
    appUpdateViewModel.dismissStartupPrompt()
    if (getAccountUiState(accountUiState).session != null) {
        navController.navigate("app_update")
    }
    appUpdateViewModel.startDownload()
}

/**
 * Hides the sheet, then routes the choice. Handwriting uses navigateSecondary, so it is not
 * stacked twice; receive records uses plain navigate, without the single-top option.
 */
private fun onFileTransferDestinationSelected(
    onTransferFileSelected: () -> Unit,
    transferViewModel: TransferViewModel,
    navController: NavHostController,
    isFileTransferSheetVisible: MutableState<Boolean>,
    destination: FileTransferSheetDestination,
) {
    writeFileTransferSheetVisible(isFileTransferSheetVisible, false)
    when (destination) {
        FileTransferSheetDestination.FILES -> onTransferFileSelected()
        FileTransferSheetDestination.TEXT -> transferViewModel.onAction(TransferUiAction.ShowTextDialog)
        FileTransferSheetDestination.HANDWRITING -> navController.navigateSecondary(HANDWRITING_ROUTE)
        FileTransferSheetDestination.RECEIVE_RECORDS -> navController.navigate(RECEIVE_RECORDS_ROUTE)
    }
}

/**
 * Timeout, 10 seconds, passed with each nearby scan started from the picker.
 */
private const val DEVICE_PICKER_SCAN_TIMEOUT_MILLIS = 10_000L


// Home pops back to itself; other tabs replace the stack above the start destination.
private fun NavHostController.navigateToTab(
    currentRoute: String?,
    destination: TopDestination,
    isSelected: Boolean
) {
    // Logs the click, with the current route and the destination, before navigating.
    Log.i("AirPushNavigation", "event=navigation_tab_clicked current=$currentRoute destination=${destination.route}")
    // Pops back to the existing home entry, keeping it, and saves the popped state only when the
    // current route is a tab. If home is not on the back stack, the pop does nothing.
    if (destination.route == AirPushRoutes.HOME) {
        popBackStack(AirPushRoutes.HOME, false, isSelected)
        return
    }
    // Other tabs pop everything above the start destination and launch single top. State is saved
    // and restored only when moving between tabs: from "device" to "mine", the device state is
    // saved and mine's saved state is restored if there is one, while from "device_settings"
    // neither happens.
    navigate(destination.route) {
        popUpTo(graph.findStartDestination().id) {
            saveState = isSelected
        }
        launchSingleTop = true
        restoreState = isSelected
    }
}

// Opens the route only if it is not already on the back stack.
fun NavHostController.navigateSecondary(route: String) {
    // getBackStackEntry throws when the route is absent, and runCatching turns that into false. A
    // route already anywhere on the stack is not brought forward; the call just returns.
    val exists = runCatching { getBackStackEntry(route) }.isSuccess
    if (exists) {
        return
    }
    navigate(route) {
        launchSingleTop = true
    }
}

/**
 * File transfer and network share both resolve to the home route, so navigating with either stays
 * on home; only phone cast and touch pad have routes of their own.
 */
fun HomeDestination.route(): String = when (this) {
    HomeDestination.FILE_TRANSFER -> AirPushRoutes.HOME
    HomeDestination.PHONE_CAST -> AirPushRoutes.PHONE_CAST
    HomeDestination.NETWORK_SHARE -> AirPushRoutes.HOME
    HomeDestination.TOUCH_PAD -> AirPushRoutes.TOUCH_PAD
}

/**
 * Each device destination has its own route, disconnect included.
 */
fun DeviceDestination.route(): String = when (this) {
    DeviceDestination.DEVICE_INFO -> AirPushRoutes.DEVICE_DETAIL
    DeviceDestination.CONNECTION_METHOD -> AirPushRoutes.CONNECTION_METHOD
    DeviceDestination.DEVICE_SETTINGS -> AirPushRoutes.DEVICE_SETTINGS
    DeviceDestination.FIND_DEVICE -> AirPushRoutes.FIND_DEVICE
    DeviceDestination.UNBIND_DEVICE -> AirPushRoutes.UNBIND_DEVICE
    DeviceDestination.DISCONNECT -> AirPushRoutes.DISCONNECT
}

/**
 * Version update maps to the app update route; the other destinations map to routes of the same
 * name.
 */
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

/**
 * Thin accessors over the remembered holders. Writes are snapshot state writes, so composables
 * that read a holder recompose on the next frame after a callback changes it.
 */
private fun readStoragePermissionDialogVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun writeStoragePermissionDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readDevicePickerVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun writeDevicePickerVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Generation values only grow: each writer in this file stores the value just read plus one.
 */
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

/**
 * Same pattern for the request counter: handleBluetoothTargetRequest adds one for each request,
 * and adds one again when a result is neither granted nor denied.
 */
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

/**
 * Readers for collected UI state; each returns the value current at the call.
 */
internal fun readHomeUiState(state: State<HomeUiState>): HomeUiState = state.value

internal fun readDeviceUiState(state: State<DeviceUiState>): DeviceUiState = state.value

private fun readDeviceSettingsUiState(state: State<DeviceSettingsUiState>): DeviceSettingsUiState = state.value

private fun readMineUiState(state: State<MineUiState>): MineUiState = state.value

private fun readTransferUiState(state: State<TransferUiState>): TransferUiState = state.value

private fun readCastUiState(state: State<CastUiState>): CastUiState = state.value

/**
 * Closes the picker and moves its generation on, so open sheet callbacks go stale, and stops
 * scanning. It then bumps the request counter and records the target and ids before asking the
 * host for Bluetooth permission under the key "target-N". Example: two quick requests produce
 * "target-1" and "target-2", and the first callback then compares 1 with 2 and does nothing.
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
    writeDevicePickerGeneration(devicePickerGeneration, readDevicePickerGeneration(devicePickerGeneration) + 1L)
    writeDevicePickerVisible(isDevicePickerVisible, false)
    deviceViewModel.onAction(DeviceUiAction.CancelScan)
    deviceViewModel.onAction(DeviceUiAction.CancelPairedClassicDevices)
    writeTargetRequestGeneration(targetRequestGeneration, readTargetRequestGeneration(targetRequestGeneration) + 1L)
    val requestGeneration = readTargetRequestGeneration(targetRequestGeneration)
    writeLastRequestedTarget(lastRequestedTarget, target)
    writeLastRequestedShareRequestId(lastRequestedShareRequestId, shareRequestId)
    writeLastRequestedWifiSelectionRequestId(lastRequestedWifiSelectionRequestId, wifiSelectionRequestId)
    // The second argument is true for every transport except BLUETOOTH_CLASSIC.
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
            // On a grant, onUserConnectionRequested is called, a pending share request is reported
            // with the flag true, and the home view model records the target with its Wi-Fi id.
            // Any other outcome cancels the share request and the Wi-Fi selection.
            val permissionGranted = outcome == PrivacyPermissionCoordinator.Outcome.GRANTED
            if (permissionGranted) {
                onUserConnectionRequested(target)
                shareRequestId?.let { onShareTargetSelected(it, target, true) }
                homeViewModel.onBluetoothTargetSelected(target, wifiSelectionRequestId)
            } else {
                shareRequestId?.let(onShareSelectionCancelled)
                homeViewModel.cancelWifiTargetSelection(wifiSelectionRequestId)
            }
            if (
                outcome == PrivacyPermissionCoordinator.Outcome.GRANTED ||
                outcome == PrivacyPermissionCoordinator.Outcome.DENIED
            ) {
                // Only a definite grant or denial reaches the device view model as a permission
                // result.
                deviceViewModel.onAction(
                    DeviceUiAction.ConnectPermissionResult(
                        outcome == PrivacyPermissionCoordinator.Outcome.GRANTED,
                        target
                    )
                )
            } else {
                // 结果既不是授予也不是拒绝时，就废弃这次尝试。
                writeTargetRequestGeneration(targetRequestGeneration, readTargetRequestGeneration(targetRequestGeneration) + 1L)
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
    // Closes the picker first: the generation moves on and its ids are cleared, since they now
    // travel with this call as parameters. Scanning and the paired load are stopped.
    devicePickerGeneration.value += 1
    isDevicePickerVisible.value = false
    devicePickerShareRequestId.value = null
    devicePickerWifiSelectionRequestId.value = null
    deviceViewModel.onAction(DeviceUiAction.CancelScan)
    deviceViewModel.onAction(DeviceUiAction.CancelPairedClassicDevices)
    // If this target is the connected one, matched by selection key and, when the target carries a
    // device id, by that id too, the connection is reused. Host, share and home are notified with
    // the share flag false, and no permission is requested. A target with a blank id matches any
    // connected device with the same key.
    val deviceUiState = deviceViewModel.uiState.value
    val connectedTarget = deviceUiState.connectionTarget?.takeIf { currentTarget ->
        deviceUiState.isConnected &&
            currentTarget.selectionKey() == target.selectionKey() &&
            (target.deviceId.isNullOrBlank() || currentTarget.deviceId == target.deviceId)
    }
    if (connectedTarget != null) {
        onUserConnectionRequested(connectedTarget)
        shareRequestId?.let { onShareTargetSelected(it, connectedTarget, false) }
        homeViewModel.onBluetoothTargetSelected(connectedTarget, wifiSelectionRequestId)
        return
    }
    // Awaiting acceptance, preparing and running count as active; any other transfer state does
    // not.
    val hasActiveTransfer = when (transferViewModel.uiState.value.transferState) {
        is TransferState.AwaitingAcceptance,
        is TransferState.Preparing,
        is TransferState.Running -> true

        else -> false
    }
    val hasActiveCast = castViewModel.uiState.value.isNowPlayingVisible
    // With a transfer or cast active, the target waits in pendingSwitchTarget, which shows the
    // interrupt dialog; otherwise the connection starts at once.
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
    // When the picker is already open for other ids, those ids are cancelled, while ids equal to
    // the new ones are kept. Example: open for share 7 and reopened for share 9, share 7 is
    // cancelled and the picker now serves 9.
    if (isDevicePickerVisible.value) {
        if (devicePickerShareRequestId.value != shareRequestId) {
            devicePickerShareRequestId.value?.let(onShareSelectionCancelled)
        }
        if (devicePickerWifiSelectionRequestId.value != wifiSelectionRequestId) {
            homeViewModel.cancelWifiTargetSelection(devicePickerWifiSelectionRequestId.value)
        }
    }
    // Any pending switch is dropped as well, its ids cancelled unless they equal the new ones; the
    // Wi-Fi cancel call receives the old id even when it is null.
    if (pendingSwitchShareRequestId.value != shareRequestId) {
        pendingSwitchShareRequestId.value?.let(onShareSelectionCancelled)
    }
    if (pendingSwitchWifiSelectionRequestId.value != wifiSelectionRequestId) {
        homeViewModel.cancelWifiTargetSelection(pendingSwitchWifiSelectionRequestId.value)
    }
    // The generation moves on even when the picker stays open, so callbacks of the earlier sheet
    // stop acting.
    devicePickerGeneration.value += 1
    devicePickerShareRequestId.value = shareRequestId
    devicePickerWifiSelectionRequestId.value = wifiSelectionRequestId
    pendingSwitchTarget.value = null
    pendingSwitchShareRequestId.value = null
    pendingSwitchWifiSelectionRequestId.value = null
    // Only a hidden picker is opened, and CancelScan is sent before it shows.
    if (!isDevicePickerVisible.value) {
        deviceViewModel.onAction(DeviceUiAction.CancelScan)
        isDevicePickerVisible.value = true
    }
}

internal fun getLatestOpenDevicePicker(
    latestOpenDevicePicker: State<(Long?, Long?) -> Unit>
): (Long?, Long?) -> Unit {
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
    // Keyed on the lifecycle owner and the device view model, so a new instance of either disposes
    // this observer, which closes the picker, and registers a new one.
    DisposableEffect(lifecycleOwner, deviceViewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && isDevicePickerVisible.value) {
                // On stop, a visible picker is closed unless the host asks to keep the selection.
                // Closing cancels the share and Wi-Fi ids, moves the generation on and stops
                // scanning.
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
        // When this effect leaves composition, a visible picker is closed and its callbacks go
        // stale; this path sends no share or Wi-Fi cancellation.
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

/**
 * Accessors that read .value at call time, so callers see the latest collected state.
 */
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
    // Sizes come from the current configuration in dp, so the bar and its icons scale with the
    // screen and are recomputed after a configuration change.
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    val screenWidth = LocalConfiguration.current.screenWidthDp.dp
    // The list order is the display order; each tab has one drawable for the selected state and
    // one for the unselected state.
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
    // dropShadow comes before clip, so the shadow is drawn outside the clipped outline. Tonal
    // elevation is zero, so the container keeps its flat background, and insets are taken only
    // from the bottom and horizontal sides.
    NavigationBar(
        modifier = Modifier
            .height(screenHeight * NAVIGATION_BAR_HEIGHT_RATIO)
            .dropShadow(
                shape = NAVIGATION_BAR_SHAPE,
                shadow = NAVIGATION_BAR_SHADOW
            )
            .clip(NAVIGATION_BAR_SHAPE),
        containerColor = NAVIGATION_BAR_BACKGROUND,
        tonalElevation = 0.dp,
        windowInsets = WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal)
    ) {
        // Passed to navigateToTab as the save-and-restore flag.
        val isCurrentRouteTop = currentRoute in topRoutes
        // Selection follows selectedTopRoute, so a secondary route such as "receive_records"
        // highlights home and an unlisted route such as "find_device" highlights device.
        destinations.forEach { destination ->
            val selected = selectedTopRoute == destination.route
            // remember inside forEach is keyed by position, which stays stable because the tab
            // list is fixed.
            val interactionSource = remember { MutableInteractionSource() }
            // No ripple indication is drawn; the Tab role and the selected state are exposed to
            // accessibility.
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
                                // The click lambda is remembered on route, destination, controller
                                // and top flag, so it is rebuilt only when one of them changes.
                                navController.navigateToTab(currentRoute, destination, isCurrentRouteTop)
                            }
                        }
                    ),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The label string serves both as the icon's content description and as the
                // visible text.
                Image(
                    painter = painterResource(if (selected) destination.selectedIconRes else destination.unselectedIconRes),
                    contentDescription = stringResource(destination.labelRes),
                    modifier = Modifier.size(screenWidth * NAVIGATION_ICON_WIDTH_RATIO, screenHeight * NAVIGATION_ICON_HEIGHT_RATIO)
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
    writePhoneCastSheetVisible(isPhoneCastSheetVisible, false)
    when (destination) {
        PhoneCastSheetDestination.VIDEO -> onCastMediaSelected("video", "video/*")
        PhoneCastSheetDestination.MUSIC -> onCastMediaSelected("audio", "audio/*")
        PhoneCastSheetDestination.IMAGE -> onCastMediaSelected("image", "image/*")
        PhoneCastSheetDestination.ONLINE_LINK -> transferViewModel.onAction(TransferUiAction.ShowWebLinkDialog)
    }
}

/**
 * Order matters: the dialog is hidden, the draft is sent and only then cleared, so the value sent
 * is the text that was entered.
 */
private fun onCastOnlineLinkConfirmed(
    onCastOnlineLink: (String) -> Unit,
    isCastOnlineLinkDialogVisible: MutableState<Boolean>,
    castOnlineLinkDraft: MutableState<String>
) {
    writeCastOnlineLinkDialogVisible(isCastOnlineLinkDialogVisible, false)
    onCastOnlineLink(readCastOnlineLinkDraft(castOnlineLinkDraft))
    writeCastOnlineLinkDraft(castOnlineLinkDraft, "")
}

/**
 * Hides the dialog before handing off to the host.
 */
private fun onEnableHotspotConfirmed(
    onOpenHotspotSettings: () -> Unit,
    isEnableHotspotDialogVisible: MutableState<Boolean>
) {
    writeEnableHotspotDialogVisible(isEnableHotspotDialogVisible, false)
    onOpenHotspotSettings()
}

private fun findUiStateValue(findUiState: State<FindUiState>): FindUiState = findUiState.value

/**
 * Cancels by the prompt's request id; the short code is used only in the message text.
 */
private fun cancelControlAuthorization(
    onCancelControlAuthorization: (String) -> Unit,
    pending: AirPushDeviceLink.AuthorizationPrompt
) {
    onCancelControlAuthorization(pending.requestId)
}
