/*
 * Connects the device tab's Compose navigation to its view models. DeviceEffectCollector draws no
 * UI. It watches permission requests in the device UI state, passes them to the host's Bluetooth
 * callback, and reports each outcome back as an action. It also streams both view models' one-shot
 * effects into caller-owned MutableState holders. deviceNavGraph registers the tab and its
 * sub-pages. Each destination collects the flows it needs and reads those shared holders, so
 * effects written by the collector reach the settings, log and firmware screens.
 * connectionSelectedTarget and isMapConsentGranted likewise keep a selection or consent alive
 * outside any single page.
 */
package com.brivaza.airpush.phone.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.brivaza.airpush.core.designsystem.AirPushSecondaryPageStyle
import com.brivaza.airpush.core.model.DeviceSettingCommand
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.feature.device.ConnectionMethodScreen
import com.brivaza.airpush.feature.device.DeviceFeedbackLogScreen
import com.brivaza.airpush.feature.device.DeviceFirmwareUpdateScreen
import com.brivaza.airpush.feature.device.DeviceInformationScreen
import com.brivaza.airpush.feature.device.DeviceScreen
import com.brivaza.airpush.feature.device.DeviceSettingsScreen
import com.brivaza.airpush.feature.device.DeviceSettingsUiAction
import com.brivaza.airpush.feature.device.DeviceSettingsUiEffect
import com.brivaza.airpush.feature.device.DeviceSettingsViewModel
import com.brivaza.airpush.feature.device.DeviceUiAction
import com.brivaza.airpush.feature.device.DeviceUnbindScreen
import com.brivaza.airpush.feature.device.DeviceViewModel
import com.brivaza.airpush.feature.device.FindDeviceScreen
import com.brivaza.airpush.feature.device.FindViewModel
import com.brivaza.airpush.feature.device.selectionKey
import com.brivaza.airpush.feature.device.toConnectionTarget
import com.brivaza.airpush.feature.mine.FeedbackUiAction
import com.brivaza.airpush.feature.mine.FeedbackUiEffect
import com.brivaza.airpush.feature.mine.FeedbackViewModel
import com.brivaza.airpush.phone.host.PrivacyPermissionCoordinator

/**
 * Runs four independent effects: two permission bridges, each keyed on a request generation, and
 * two effect collectors, each keyed on a view model instance. Because the holders are owned by the
 * caller, writes made here survive the screens that read them leaving composition.
 */
@Composable
internal fun DeviceEffectCollector(
    deviceViewModel: DeviceViewModel,
    deviceSettingsViewModel: DeviceSettingsViewModel,
    navController: NavHostController,
    onBluetoothRequested: (String, Boolean, (PrivacyPermissionCoordinator.Outcome) -> Unit) -> Unit,
    onDevicePickerRequested: () -> Unit,
    onTargetRequested: (DeviceTarget) -> Unit,
    showDisconnectDialog: MutableState<Boolean>,
    showDisconnectSuccessDialog: MutableState<Boolean>,
    latestDeviceSettingsEffect: MutableState<DeviceSettingsUiEffect?>,
    deviceSettingsEffectSequence: MutableState<Int>,
) {
    // Holding the callbacks through rememberUpdatedState lets the long-lived collector below call
    // whichever lambda the latest recomposition passed, without restarting collection when the
    // lambda changes.
    val latestDevicePickerRequested = rememberUpdatedState(onDevicePickerRequested)
    val latestTargetRequested = rememberUpdatedState(onTargetRequested)
    val deviceUiState by deviceViewModel.uiState.collectAsStateWithLifecycle()
    // Keying on the generation alone means recompositions with the same pending request do not
    // prompt again. A request with a new generation cancels and relaunches the effect. A null
    // generation launches an effect that returns at once.
    val scanPermissionGeneration = deviceUiState.scanPermissionRequest?.requestGeneration
    LaunchedEffect(scanPermissionGeneration) {
        // The request is re-read from current state when the effect starts; if it has been cleared
        // by then, nothing is requested.
        val request = deviceUiState.scanPermissionRequest ?: return@LaunchedEffect
        // The request key embeds the generation, so generation 3 becomes "scan-3". The boolean
        // passed here is true, while the paired-devices request below passes false.
        onBluetoothRequested("scan-${request.requestGeneration}", true) { outcome ->
            if (outcome != PrivacyPermissionCoordinator.Outcome.GRANTED && outcome != PrivacyPermissionCoordinator.Outcome.DENIED) {
                deviceViewModel.onAction(DeviceUiAction.ScanPermissionCancelled(request.requestGeneration))
            } else {
                // durationMillis is copied from the pending request so the view model receives it
                // back together with the grant result and generation.
                deviceViewModel.onAction(
                    DeviceUiAction.ScanPermissionResult(
                        isGranted = outcome == PrivacyPermissionCoordinator.Outcome.GRANTED,
                        durationMillis = request.durationMillis,
                        requestGeneration = request.requestGeneration,
                    ),
                )
            }
        }
    }
    // Same bridge as the scan request, keyed on a nullable generation number instead of a request
    // object; generation 5 yields the key "paired-5".
    val pairedDevicesPermissionGeneration = deviceUiState.pairedDevicesPermissionGeneration
    LaunchedEffect(pairedDevicesPermissionGeneration) {
        // A null generation means no paired-devices request is pending, so the effect ends without
        // prompting.
        val requestGeneration = deviceUiState.pairedDevicesPermissionGeneration ?: return@LaunchedEffect
        onBluetoothRequested("paired-$requestGeneration", false) { outcome ->
            if (outcome != PrivacyPermissionCoordinator.Outcome.GRANTED && outcome != PrivacyPermissionCoordinator.Outcome.DENIED) {
                // Cancellation carries the captured generation, not whatever the state holds when
                // the outcome arrives.
                deviceViewModel.onAction(DeviceUiAction.PairedDevicesPermissionCancelled(requestGeneration))
            } else {
                deviceViewModel.onAction(
                    DeviceUiAction.PairedDevicesPermissionResult(
                        requestGeneration = requestGeneration,
                        isGranted = outcome == PrivacyPermissionCoordinator.Outcome.GRANTED,
                    ),
                )
            }
        }
    }
    // Collection restarts only if a different DeviceViewModel instance is passed. The navigation
    // collector receives the rememberUpdatedState holders rather than raw lambdas, so it always
    // reaches the newest picker and target callbacks.
    LaunchedEffect(deviceViewModel) {
        deviceViewModel.uiEffect.collect(
            NavigateEffectCollector(
                showDisconnectDialog,
                latestDeviceSettingsEffect,
                navController,
                showDisconnectSuccessDialog,
                latestDevicePickerRequested,
                latestTargetRequested,
            ),
        )
    }
    // Settings effects are handed to DeviceSettingsEffectCollector with the two holders that the
    // settings, feedback log and firmware screens read during composition.
    LaunchedEffect(deviceSettingsViewModel) {
        deviceSettingsViewModel.uiEffect.collect(
            DeviceSettingsEffectCollector(
                latestDeviceSettingsEffect,
                deviceSettingsEffectSequence,
            ),
        )
    }
}

/**
 * Registers the device tab and its sub-pages. Each destination collects the view model flows it
 * shows itself: the graph is built once, so a state passed in here would stay as it was then.
 */
internal fun NavGraphBuilder.deviceNavGraph(
    navController: NavHostController,
    isWifiConnectedProvider: () -> Boolean,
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
) {
    // The top-level tab route. It uses the secondary-page slide transitions only when the other
    // side of the navigation is a secondary route; returning null leaves the NavHost default in
    // place.
    composable(
        "device",
        exitTransition = { if (isSecondaryPageRoute(targetState.destination.route)) AirPushSecondaryPageStyle.exitTransition() else null },
        popEnterTransition = { if (isSecondaryPageRoute(initialState.destination.route)) AirPushSecondaryPageStyle.popEnterTransition() else null },
    ) {
        // isWifiConnectedProvider is called on every recomposition of this destination rather than
        // collected as a flow.
        val currentDeviceUiState by deviceViewModel.uiState.collectAsStateWithLifecycle()
        DeviceScreen(
            uiState = currentDeviceUiState,
            isWifiConnected = isWifiConnectedProvider(),
            onAction = deviceViewModel::onAction,
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Unbinding is driven entirely by device UI state: the list, the loading and unbinding flags,
    // and the id just unbound. Acknowledging success is sent back as its own action.
    secondaryComposable("unbind_device", emptyList()) {
        val deviceUiState by deviceViewModel.uiState.collectAsStateWithLifecycle()
        DeviceUnbindScreen(
            devices = deviceUiState.accountBoundDevices,
            isLoading = deviceUiState.isLoadingAccountDevices,
            isUnbinding = deviceUiState.isUnbindingAccountDevice,
            unboundDeviceId = deviceUiState.unboundAccountDeviceId,
            onBack = { navController.popBackStack() },
            onRemoveDevice = { deviceId -> deviceViewModel.onAction(DeviceUiAction.UnbindAccountDevice(deviceId)) },
            onSuccessAcknowledged = { deviceViewModel.onAction(DeviceUiAction.AcknowledgeAccountDeviceUnbound) },
            modifier = Modifier.fillMaxSize(),
        )
    }
    secondaryComposable("device_settings", emptyList()) {
        val deviceUiState by deviceViewModel.uiState.collectAsStateWithLifecycle()
        // Reading .value of both holders here subscribes this screen to writes from the settings
        // effect collector. Both open actions set the latest effect to null before navigating, so
        // the log and firmware pages, which read the same holder, start with no effect instead of
        // the last one seen here. The sequence counter is left unchanged.
        DeviceSettingsScreen(
            uiState = deviceUiState,
            latestDeviceSettingsEffect = latestDeviceSettingsEffect.value,
            deviceSettingsEffectSequence = deviceSettingsEffectSequence.value,
            onAction = deviceSettingsViewModel::onAction,
            onOpenDeviceLog = {
                latestDeviceSettingsEffect.value = null
                navController.navigate("device_feedback_log")
            },
            onOpenFirmwareUpdate = {
                latestDeviceSettingsEffect.value = null
                navController.navigate("device_firmware_update")
            },
            onBackClick = { navController.popBackStack() },
            modifier = Modifier.fillMaxSize(),
        )
    }
    secondaryComposable("device_feedback_log", emptyList()) {
        // Log state comes from the settings view model, while feedback state comes from a separate
        // view model, so this page combines both.
        val logUiState by deviceSettingsViewModel.logUiState.collectAsStateWithLifecycle()
        val currentFeedbackUiState by feedbackViewModel.uiState.collectAsStateWithLifecycle()
        // These three remembered values belong to this back-stack entry's composition and start
        // over, with no owner, a zero counter and no success, each time the page is composed anew.
        val currentFeedbackOwnerId = remember { mutableStateOf<String?>(null) }
        val feedbackEffectSequence = remember { mutableIntStateOf(0) }
        val hasFeedbackSucceeded = remember { mutableStateOf(false) }
        LaunchedEffect(feedbackViewModel) {
            // Effects for any other owner are dropped. With owner "a" current, a Submitted effect
            // for "b" changes nothing. A null current owner matches only effects whose ownerId is
            // also null.
            feedbackViewModel.uiEffect.collect { effect ->
                when (effect) {
                    is FeedbackUiEffect.Submitted -> if (effect.ownerId == currentFeedbackOwnerId.value) {
                        // Bumping the counter gives the screen a changed value on every matching
                        // result, even when two results in a row are of the same kind.
                        feedbackEffectSequence.intValue += 1
                        hasFeedbackSucceeded.value = true
                    }
                    is FeedbackUiEffect.ShowFailure -> if (effect.ownerId == currentFeedbackOwnerId.value) {
                        feedbackEffectSequence.intValue += 1
                    }
                }
            }
        }
        // Feedback ownerId from the view model state is passed as-is. The locally tracked owner
        // only filters which effects count.
        DeviceFeedbackLogScreen(
            isFeedbackSubmitting = currentFeedbackUiState.isSubmitting,
            feedbackOwnerId = currentFeedbackUiState.ownerId,
            isFeedbackPreparingImages = currentFeedbackUiState.isPreparingImages,
            feedbackAttachments = currentFeedbackUiState.attachments,
            feedbackRejectedImageUris = currentFeedbackUiState.rejectedImageUris,
            onPrepareFeedbackAttachments = { ownerId, sourceUris ->
                if (currentFeedbackOwnerId.value != ownerId) {
                    // Switching to a new owner resets the counter and success flag so results from
                    // the previous owner do not carry over. Preparing again for the same owner
                    // keeps both.
                    currentFeedbackOwnerId.value = ownerId
                    feedbackEffectSequence.intValue = 0
                    hasFeedbackSucceeded.value = false
                }
                feedbackViewModel.onAction(FeedbackUiAction.PrepareAttachments(ownerId, sourceUris))
            },
            onCloseFeedback = { ownerId ->
                if (currentFeedbackOwnerId.value == ownerId) currentFeedbackOwnerId.value = null
                feedbackViewModel.onAction(FeedbackUiAction.ClosePage(ownerId))
            },
            logUiState = logUiState,
            latestDeviceSettingsEffect = latestDeviceSettingsEffect.value,
            deviceSettingsEffectSequence = deviceSettingsEffectSequence.value,
            feedbackEffectSequence = feedbackEffectSequence.intValue,
            hasFeedbackSucceeded = hasFeedbackSucceeded.value,
            // Fetches up to 300 KiB of device log.
            onFetchLog = { deviceSettingsViewModel.onAction(DeviceSettingsUiAction.Execute(DeviceSettingCommand.FetchLog(307200))) },
            onDownloadLog = { url -> deviceSettingsViewModel.onAction(DeviceSettingsUiAction.DownloadLog(url)) },
            onLogPageActiveChanged = { ownerId, isActive -> deviceSettingsViewModel.onAction(DeviceSettingsUiAction.SetLogPageActive(ownerId, isActive)) },
            onSubmitFeedback = { ownerId, description, sourceUris ->
                feedbackViewModel.onAction(
                    FeedbackUiAction.Submit(
                        ownerId = ownerId,
                        description = description,
                        sourceUris = sourceUris,
                        language = feedbackLanguage,
                    ),
                )
            },
            onBackClick = { navController.popBackStack() },
            modifier = Modifier.fillMaxSize(),
        )
    }
    // The check button's busy state reuses the settings view model's isSending flag, and results
    // come through the same shared effect holder and sequence as the settings page.
    secondaryComposable("device_firmware_update", emptyList()) {
        val deviceUiState by deviceViewModel.uiState.collectAsStateWithLifecycle()
        val deviceSettingsUiState by deviceSettingsViewModel.uiState.collectAsStateWithLifecycle()
        DeviceFirmwareUpdateScreen(
            deviceUiState = deviceUiState,
            isChecking = deviceSettingsUiState.isSending,
            latestEffect = latestDeviceSettingsEffect.value,
            effectSequence = deviceSettingsEffectSequence.value,
            onCheckUpdate = { deviceSettingsViewModel.onAction(DeviceSettingsUiAction.Execute(DeviceSettingCommand.CheckSoftwareUpdate)) },
            onOpenSystemUpdate = { deviceSettingsViewModel.onAction(DeviceSettingsUiAction.Execute(DeviceSettingCommand.OpenSystemUpdate)) },
            onBack = { navController.popBackStack() },
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Device details read the device UI state; refresh is sent to the device view model as a plain
    // action.
    secondaryComposable("device_detail", emptyList()) {
        val deviceUiState by deviceViewModel.uiState.collectAsStateWithLifecycle()
        DeviceInformationScreen(
            uiState = deviceUiState,
            onRefresh = { deviceViewModel.onAction(DeviceUiAction.Refresh) },
            onBack = { navController.popBackStack() },
            modifier = Modifier.fillMaxSize(),
        )
    }
    // A granted or refused map consent is written into the caller-owned holder, so the answer
    // outlives this page's composition. The location permission callbacks are forwarded unchanged.
    secondaryComposable("find_device", emptyList()) {
        val findUiState by findViewModel.uiState.collectAsStateWithLifecycle()
        FindDeviceScreen(
            uiState = findUiState,
            isMapConsentGranted = isMapConsentGranted.value,
            onMapConsentRequested = {
                onMapConsentRequested { granted -> isMapConsentGranted.value = granted }
            },
            onOpenSdkLicenses = { navController.navigateSecondary("privacy_document/SDK_LICENSES") },
            onAction = findViewModel::onAction,
            onLocationPermissionRequested = onFindLocationPermissionRequested,
            onLocationPermissionCancelled = onFindLocationPermissionCancelled,
            onBackClick = { navController.popBackStack() },
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Registered with plain composable, not secondaryComposable, so it gets the NavHost's default
    // transitions.
    composable("connection_method") {
        val currentDeviceUiState by deviceViewModel.uiState.collectAsStateWithLifecycle()
        val nearbyDevices = currentDeviceUiState.nearbyDevices
        val deviceHistory = currentDeviceUiState.deviceHistory
        // Nearby devices come first, so distinctBy keeps the nearby entry when a history record
        // maps to the same selection key. The merged list is recomputed only when either source
        // list changes.
        val connectionDevices = remember(nearbyDevices, deviceHistory) {
            (nearbyDevices + deviceHistory.map { record -> record.toConnectionTarget() }).distinctBy { target -> target.selectionKey() }
        }
        // An explicit pick on this page takes priority over the view model's selected device; with
        // neither, no address is selected.
        val selectedKey = connectionSelectedTarget.value?.address ?: currentDeviceUiState.selectedDevice?.address
        val isTargetConnected = currentDeviceUiState.isConnected
        // The Bluetooth path pops this page before asking for the device picker, while the Wi-Fi
        // path sends its action first and pops afterwards. Cancel and back only pop, leaving
        // connectionSelectedTarget as it was set.
        ConnectionMethodScreen(
            devices = connectionDevices,
            selectedAddress = selectedKey,
            isBluetoothConnected = isTargetConnected,
            isWifiConnected = isWifiConnectedProvider(),
            onDeviceSelected = { connectionSelectedTarget.value = it },
            onBluetoothConnect = {
                navController.popBackStack()
                deviceViewModel.onAction(DeviceUiAction.OpenDevicePicker)
            },
            onWifiConnect = {
                deviceViewModel.onAction(DeviceUiAction.OpenWifiSettings)
                navController.popBackStack()
            },
            onCancel = { navController.popBackStack() },
            onBack = { navController.popBackStack() },
            modifier = Modifier.fillMaxSize(),
        )
    }
}
