package com.brivaza.airpush.phone.ui

import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.SensitiveCapability
import com.brivaza.airpush.devicelink.AirPushDeviceLink
import com.brivaza.airpush.feature.cast.CastViewModel
import com.brivaza.airpush.feature.cast.CastViewModelFactory
import com.brivaza.airpush.feature.device.DeviceSettingsViewModel
import com.brivaza.airpush.feature.device.DeviceSettingsViewModelFactory
import com.brivaza.airpush.feature.device.DeviceViewModel
import com.brivaza.airpush.feature.device.DeviceViewModelFactory
import com.brivaza.airpush.feature.device.FindViewModel
import com.brivaza.airpush.feature.device.FindViewModelFactory
import com.brivaza.airpush.feature.device.PhoneNavigationLocationSource
import com.brivaza.airpush.feature.device.WalkingRoutePlanner
import com.brivaza.airpush.feature.home.HomeUiState
import com.brivaza.airpush.feature.home.HomeViewModel
import com.brivaza.airpush.feature.home.HomeViewModelFactory
import com.brivaza.airpush.feature.mine.AccountUiAction
import com.brivaza.airpush.feature.mine.AccountViewModel
import com.brivaza.airpush.feature.mine.AccountViewModelFactory
import com.brivaza.airpush.feature.mine.AppUpdateViewModel
import com.brivaza.airpush.feature.mine.AppUpdateViewModelFactory
import com.brivaza.airpush.feature.mine.FleetViewModel
import com.brivaza.airpush.feature.mine.FleetViewModelFactory
import com.brivaza.airpush.feature.mine.PrivacyPublicationDetails
import com.brivaza.airpush.feature.mine.PrivacyUiAction
import com.brivaza.airpush.feature.mine.PrivacyViewModel
import com.brivaza.airpush.feature.mine.PrivacyViewModelFactory
import com.brivaza.airpush.feature.mine.ShareUiAction
import com.brivaza.airpush.feature.mine.ShareViewModel
import com.brivaza.airpush.feature.mine.ShareViewModelFactory
import com.brivaza.airpush.feature.networkshare.NetworkShareViewModel
import com.brivaza.airpush.feature.networkshare.NetworkShareViewModelFactory
import com.brivaza.airpush.feature.touch.TouchViewModel
import com.brivaza.airpush.feature.touch.TouchViewModelFactory
import com.brivaza.airpush.feature.transfer.TransferUiAction
import com.brivaza.airpush.feature.transfer.TransferViewModel
import com.brivaza.airpush.feature.transfer.TransferViewModelFactory
import com.brivaza.airpush.phone.BuildConfig
import com.brivaza.airpush.phone.R
import com.brivaza.airpush.phone.account.GoogleAuth
import com.brivaza.airpush.phone.di.AppContainer
import com.brivaza.airpush.phone.effect.AccountEffectHandler
import com.brivaza.airpush.phone.effect.DeviceEffectHandler
import com.brivaza.airpush.phone.effect.FleetEffectHandler
import com.brivaza.airpush.phone.effect.ShareEffectHandler
import com.brivaza.airpush.phone.effect.TransferCastEffectHandler
import com.brivaza.airpush.phone.fleet.FleetMapController
import com.brivaza.airpush.phone.host.DeepLinkHandler
import com.brivaza.airpush.phone.host.MainSystemCapabilityHost
import com.brivaza.airpush.phone.host.MediaPickerCoordinator
import com.brivaza.airpush.phone.host.PermissionBridge
import com.brivaza.airpush.phone.host.PrivacyPermissionCoordinator
import com.brivaza.airpush.phone.host.StatusSink
import com.brivaza.airpush.phone.update.AppUpdateRepositoryImpl
import java.io.File
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * The app's single activity: builds the app graph once, the view models through their factories,
 * the system hosts and effect handlers, starts every collector for as long as the activity is
 * started, and shows AirPushApp.
 */
class MainActivity : ComponentActivity(), StatusSink {
    internal val main = Handler(Looper.getMainLooper())
    private lateinit var appContainer: AppContainer

    internal lateinit var homeViewModel: HomeViewModel
    internal lateinit var deviceViewModel: DeviceViewModel
    private lateinit var deviceSettingsViewModel: DeviceSettingsViewModel
    internal lateinit var findViewModel: FindViewModel
    internal lateinit var transferViewModel: TransferViewModel
    internal lateinit var castViewModel: CastViewModel
    internal lateinit var touchViewModel: TouchViewModel
    internal lateinit var networkShareViewModel: NetworkShareViewModel
    internal lateinit var accountViewModel: AccountViewModel
    internal lateinit var privacyViewModel: PrivacyViewModel
    internal lateinit var shareViewModel: ShareViewModel
    internal lateinit var fleetViewModel: FleetViewModel
    private lateinit var appUpdateViewModel: AppUpdateViewModel
    private val pendingShareViewModel: PendingShareViewModel by viewModels()

    internal lateinit var permissionCoordinator: PrivacyPermissionCoordinator
    private lateinit var permissionBridge: PermissionBridge
    private lateinit var mediaPickerCoordinator: MediaPickerCoordinator
    private lateinit var systemCapabilityHost: MainSystemCapabilityHost
    internal lateinit var accountEffectHandler: AccountEffectHandler
    internal lateinit var deviceEffectHandler: DeviceEffectHandler
    internal lateinit var transferCastEffectHandler: TransferCastEffectHandler
    internal lateinit var shareEffectHandler: ShareEffectHandler
    internal lateinit var fleetEffectHandler: FleetEffectHandler
    private lateinit var fleetMapController: FleetMapController
    private val privacyUiHost = PrivacyUiHost()
    private lateinit var accountDeletionUi: AccountDeletionUi
    private lateinit var deepLinkHandler: DeepLinkHandler

    internal var gpsEnabled = false
    internal var revokingFeatureConsents = false
    internal var isActivityForeground = false
    private var pendingAuthenticatedIntent: Intent? = null
    private var pendingShareInviteToken by mutableStateOf<String?>(null)
    private var pendingFleetJoinToken by mutableStateOf<String?>(null)
    private var controlAuthorizationPrompt by mutableStateOf<AirPushDeviceLink.AuthorizationPrompt?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = AppContainer(applicationContext)
        appContainer = container
        createViewModels(container)
        createHosts(savedInstanceState)
        createEffectHandlers()
        GoogleAuth.onSignedIn = { credential ->
            accountViewModel.onAction(AccountUiAction.SubmitGoogleCredential(credential.idToken, null))
        }
        GoogleAuth.onFailed = { code -> accountViewModel.onAction(AccountUiAction.ReportGoogleFailure(code)) }
        pendingShareViewModel.onHostCreated()
        startCollectors()
        handleIntent(intent)
        setContent { AirPushContent() }
    }

    private fun <T : androidx.lifecycle.ViewModel> viewModel(modelClass: Class<T>, factory: ViewModelProvider.Factory): T =
        ViewModelProvider(this, factory)[modelClass]

    private fun createViewModels(c: AppContainer) {
        homeViewModel = viewModel(HomeViewModel::class.java, HomeViewModelFactory(
            c.observeConnectionUseCase, c.observeHighSpeedConnectionUseCase, c.observeHighSpeedStatusUseCase,
            c.disconnectDeviceUseCase, c.connectHighSpeedUseCase, c.observeGpsShareStateUseCase,
            c.setGpsSharingEnabledUseCase, c.setConnectionForegroundUseCase,
        ))
        deviceViewModel = viewModel(DeviceViewModel::class.java, DeviceViewModelFactory(
            c.observeConnectionUseCase, c.observeSelectedDeviceUseCase, c.observeNearbyDevicesUseCase,
            c.observeDeviceHistoryUseCase, c.connectDeviceUseCase, c.refreshDeviceUseCase, c.disconnectDeviceUseCase,
            c.scanNearbyDevicesUseCase, c.loadPairedClassicDevicesUseCase, c.cancelScanNearbyUseCase,
            c.removeDeviceHistoryUseCase, c.clearDeviceHistoryUseCase, c.loadAccountBoundDevicesUseCase,
            c.unbindAccountDeviceUseCase,
        ))
        deviceSettingsViewModel = viewModel(DeviceSettingsViewModel::class.java, DeviceSettingsViewModelFactory(
            c.observeDeviceSettingEventsUseCase, c.updateDeviceSettingUseCase, c.setDeviceWallpaperUseCase,
            c.downloadDeviceLogUseCase, c.submitDeviceFeedbackUseCase,
        ))
        findViewModel = viewModel(FindViewModel::class.java, FindViewModelFactory(
            c.observeFindLocationUseCase, c.requestDeviceLocationUseCase, c.queryTrajectoryUseCase, c.setFindRingUseCase,
            PhoneNavigationLocationSource(getSystemService(LocationManager::class.java), ::checkSelfPermission),
            WalkingRoutePlanner(File(cacheDir, "walking_routes")),
        ))
        transferViewModel = viewModel(TransferViewModel::class.java, TransferViewModelFactory(
            c.observeTransferUseCase, c.observeClipboardEventsUseCase, c.sendTransferUseCase,
            c.sendTextWithFallbackUseCase, c.sendWebLinkUseCase, c.sendClipboardUseCase, c.requestClipboardUseCase,
            c.acceptIncomingTransferUseCase, c.rejectIncomingTransferUseCase, c.cancelTransferUseCase,
            c.resumePendingIncomingTransferUseCase,
        ))
        castViewModel = viewModel(CastViewModel::class.java, CastViewModelFactory(
            c.observeCastUseCase, c.startCastUseCase, c.setCastPlayingUseCase, c.seekCastUseCase, c.stopCastUseCase,
        ) { uri -> isCastMediaAvailable(contentResolver, uri) })
        touchViewModel = viewModel(TouchViewModel::class.java, TouchViewModelFactory(
            c.observeConnectionUseCase, c.enterTouchSessionUseCase, c.sendTouchGestureUseCase,
            c.sendHandwritingUseCase, c.exitTouchSessionUseCase,
        ))
        networkShareViewModel = viewModel(NetworkShareViewModel::class.java,
            NetworkShareViewModelFactory(c.shareNetworkUseCase, c.stopNetworkShareUseCase))
        accountViewModel = viewModel(AccountViewModel::class.java, AccountViewModelFactory(
            c.observeAccountSessionUseCase, c.authenticateGoogleUseCase, c.sendEmailCodeUseCase,
            c.authenticateEmailUseCase, c.authenticatePasswordUseCase, c.authenticatePasswordAndLinkGoogleUseCase,
            c.requestRegistrationCodeUseCase, c.completeRegistrationUseCase, c.requestPasswordResetUseCase,
            c.logoutAccountUseCase, c.deleteAccountUseCase,
        ))
        privacyViewModel = viewModel(PrivacyViewModel::class.java, PrivacyViewModelFactory(
            c.observePrivacySettingsUseCase, c.checkPrivacyGateUseCase, c.setFeatureConsentUseCase,
            c.updateSystemPermissionStateUseCase, c.markPrivacySummaryShownUseCase,
        ))
        shareViewModel = viewModel(ShareViewModel::class.java, ShareViewModelFactory(
            c.observeDeviceSharesUseCase, c.observeCloudBindingUseCase, c.createDeviceShareUseCase,
            c.acceptDeviceShareUseCase, c.refreshDeviceSharesUseCase, c.updateDeviceSharePermissionsUseCase,
            c.revokeDeviceShareUseCase, c.requestCloudBindingUseCase, c.relayToDeviceUseCase,
        ))
        fleetViewModel = viewModel(FleetViewModel::class.java, FleetViewModelFactory(
            c.observeFleetUseCase, c.refreshFleetUseCase, c.createFleetUseCase, c.joinFleetUseCase,
            c.loadFleetMapUseCase, c.createFleetInvitationUseCase, c.leaveFleetUseCase,
        ))
        appUpdateViewModel = viewModel(AppUpdateViewModel::class.java, AppUpdateViewModelFactory(
            AppUpdateRepositoryImpl(applicationContext), BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE.toLong(),
        ))
    }

    private fun createHosts(savedInstanceState: Bundle?) {
        permissionCoordinator = PrivacyPermissionCoordinator(
            this,
            ::setStatus,
            { capability, decision, hasConsent ->
                privacyViewModel.onAction(PrivacyUiAction.SyncPermission(capability, decision, hasConsent))
            },
            { purpose -> openRuntimePermissionSettings(purpose) },
        )
        permissionCoordinator.restoreState(savedInstanceState)
        permissionBridge = PermissionBridge(
            this,
            permissionCoordinator,
            this,
            { requestId, onResult -> permissionCoordinator.requestSystemEnable(PrivacyPermissionCoordinator.Purpose.BLUETOOTH, requestId, onResult) },
            { requestId, onResult -> permissionCoordinator.requestSystemEnable(PrivacyPermissionCoordinator.Purpose.PRECISE_LOCATION, requestId, onResult) },
        )
        mediaPickerCoordinator = MediaPickerCoordinator(
            this,
            { uri -> transferViewModel.onAction(TransferUiAction.SendFile(uri.toString())) },
            { uri -> transferViewModel.onAction(TransferUiAction.CastMediaSelected(uri.toString(), "video")) },
            { uri -> transferViewModel.onAction(TransferUiAction.CastMediaSelected(uri.toString(), "image")) },
        )
        systemCapabilityHost = MainSystemCapabilityHost(
            this,
            permissionBridge,
            mediaPickerCoordinator,
            { kind -> if (kind == "image") mediaPickerCoordinator.pickCastImage() else mediaPickerCoordinator.pickCastVideo() },
            { url -> transferViewModel.onAction(TransferUiAction.CastMediaSelected(url, "online")) },
            ::openHotspotSettings,
            { uri, mime -> lifecycleScope.launch { openReceivedUri(uri, mime) } },
            { requestId, request -> homeViewModel.openWifiNetwork(requestId, request) },
        )
        fleetMapController = FleetMapController(this, main, fleetViewModel, this, ::hasMapConsent, ::boundDeviceId)
        accountDeletionUi = AccountDeletionUi(this, privacyUiHost, ::setStatus) { accountViewModel.onAction(AccountUiAction.Logout) }
        deepLinkHandler = DeepLinkHandler(object : DeepLinkHandler.Callbacks {
            override fun isAuthenticated(): Boolean = accountViewModel.uiState.value.session != null
            override fun onFleetInvite(token: String, requiresSignIn: Boolean) { pendingFleetJoinToken = token }
            override fun onShareInvite(token: String) { pendingShareInviteToken = token }
            override fun onSharedFile(uri: Uri) { pendingShareViewModel.acceptFile(uri); flushPendingShareIfReady() }
            override fun onSharedText(text: String) { pendingShareViewModel.acceptText(text, shouldRequireControl = true); flushPendingShareIfReady() }
            override fun canonicalFleetEnabled(): Boolean = BuildConfig.CANONICAL_FLEET_ENABLED
        })
    }

    private fun createEffectHandlers() {
        val disclosure: (Int, Int, Int, () -> Unit, () -> Unit) -> Unit = { title, message, confirm, onConfirm, onReject ->
            privacyUiHost.showSensitiveDisclosure(title, message, confirm, onConfirm, onReject)
        }
        accountEffectHandler = AccountEffectHandler(
            this, lifecycleScope, this,
            { lifecycleScope.launch { GoogleAuth.signIn(this@MainActivity, BuildConfig.GOOGLE_WEB_CLIENT_ID) } },
            { consumePendingAuthenticatedIntent() },
            { pendingAuthenticatedIntent = null },
        )
        deviceEffectHandler = DeviceEffectHandler(this, this, {}, {}, {}, { privacyViewModel.onAction(PrivacyUiAction.RevokeAllConsents) })
        transferCastEffectHandler = TransferCastEffectHandler(
            this, transferViewModel, permissionCoordinator, this,
            mediaPickerCoordinator::pickTransferFile,
            { kind, _ -> if (kind == "image") mediaPickerCoordinator.pickCastImage() else mediaPickerCoordinator.pickCastVideo() },
            ::openHotspotSettings,
            { title, message, confirm, onConfirm, onReject -> privacyUiHost.showSensitiveDisclosure(title, message, confirm, onConfirm, onReject) },
        )
        shareEffectHandler = ShareEffectHandler(
            this, shareViewModel, this,
            { permissionCoordinator.hasFeatureConsent(PrivacyPermissionCoordinator.Purpose.BLUETOOTH) }, {},
            { shareViewModel.uiState.value.binding != null }, ::boundDeviceId,
            { deviceViewModel.uiState.value.connectedDeviceName.orEmpty() }, { Build.MODEL }, disclosure,
        )
        fleetEffectHandler = FleetEffectHandler(
            this, fleetViewModel, accountViewModel, fleetMapController, this,
            ::hasMapConsent, {}, { true }, {}, ::boundDeviceId, { shareViewModel.uiState.value.binding != null },
            { accountViewModel.onAction(AccountUiAction.RequestGoogleSignIn) },
            { token -> pendingFleetJoinToken = token }, { }, { token -> pendingFleetJoinToken = token }, disclosure,
        )
    }

    private fun startCollectors() {
        val homeStateCollector = HomeStateCollector(this)
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { collectHomeUiState() }
                launch { homeViewModel.uiState.collect(homeStateCollector) }
                launch { collectDeviceState() }
                launch { collectDeviceEffects() }
                launch { collectFindState() }
                launch { collectTransferUiEffects() }
                launch { collectCastUiState() }
                launch { collectCastUiEffects() }
                launch { collectTouchEffects() }
                launch { collectNetworkShareState() }
                launch { collectNetworkShareEffects() }
                launch { collectAccountState() }
                launch { collectAccountEffects() }
                launch { collectPrivacyState() }
                launch { privacyViewModel.uiEffect.collect(PrivacyEffectCollector(this@MainActivity)) }
                launch { privacyViewModel.uiState.collect(PrivacyStateCollector(this@MainActivity)) }
                launch { shareViewModel.uiEffect.collect(ShareEffectCollector(this@MainActivity)) }
                launch { fleetViewModel.uiEffect.collect(FleetEffectCollector(this@MainActivity)) }
                launch { appContainer.deviceLinkSession.authorizationPrompt.collect { controlAuthorizationPrompt = it } }
            }
        }
    }

    @androidx.compose.runtime.Composable
    private fun AirPushContent() {
        AirPushApp(
            appContainer = appContainer,
            homeViewModel = homeViewModel,
            deviceViewModel = deviceViewModel,
            deviceSettingsViewModel = deviceSettingsViewModel,
            transferViewModel = transferViewModel,
            castViewModel = castViewModel,
            onBluetoothRequested = ::requestBluetoothConnection,
            onUserConnectionRequested = { target -> pendingShareViewModel.markAutomaticTargetAttempted() },
            onShareTargetSelected = { target, shareRequestId, _ ->
                if (shareRequestId != null && pendingShareViewModel.confirmTarget(shareRequestId, target, null)) flushPendingShareIfReady()
            },
            onShareSelectionCancelled = { pendingShareViewModel.clear() },
            pendingShareRequestId = pendingShareViewModel.selectionRequestId,
            shouldRetainDeviceSelectionOnStop = { permissionCoordinator.hasPendingSystemInteraction() },
            accountViewModel = accountViewModel,
            privacyViewModel = privacyViewModel,
            shareViewModel = shareViewModel,
            fleetViewModel = fleetViewModel,
            appUpdateViewModel = appUpdateViewModel,
            onWifiPermissionCancelled = { requestId -> homeViewModel.cancelWifiTargetSelection(requestId) },
            onWifiRequested = { requestId, onCancelled ->
                permissionBridge.requestWifiHighSpeedAccess("wifi-$requestId") { outcome ->
                    if (outcome == PrivacyPermissionCoordinator.Outcome.GRANTED) homeViewModel.onWifiAccessGranted(requestId) else onCancelled()
                }
            },
            initialGpsEnabled = gpsEnabled,
            systemCapabilityHost = systemCapabilityHost,
            onOpenSystemWifiSettings = { startSettings(Settings.ACTION_WIFI_SETTINGS) },
            onGpsRequested = { reasonRes, onGranted, onDenied ->
                permissionBridge.requestGpsFromCompose(getString(reasonRes), onGranted, onDenied)
            },
            onStorageAccessReady = {},
            onHomeFailure = ::setStatus,
            onHomeStatus = ::setStatus,
            onShareReceivedFiles = { uris -> systemCapabilityHost.shareReceivedFiles(uris, uris.map { "*/*" }) },
            onStoragePermissionRequested = { onGranted, onDenied ->
                permissionBridge.requestStorageAccess("storage") { if (it == PrivacyPermissionCoordinator.Outcome.GRANTED) onGranted() else onDenied() }
            },
            privacyUiHost = privacyUiHost,
            pendingShareInviteToken = pendingShareInviteToken,
            pendingFleetJoinToken = pendingFleetJoinToken,
            onTransferFileSelected = mediaPickerCoordinator::pickTransferFile,
            onCastMediaSelected = { destination, _ -> systemCapabilityHost.pickCastMedia(destination.name.lowercase()) },
            onCastOnlineLink = { url -> systemCapabilityHost.castOnlineLink(url) },
            onOpenHotspotSettings = ::openHotspotSettings,
            findViewModel = findViewModel,
            controlAuthorizationPrompt = controlAuthorizationPrompt,
            hasMapConsent = ::hasMapConsent,
            onMapConsentRequested = { granted -> if (granted) permissionCoordinator.request(PrivacyPermissionCoordinator.Purpose.PRECISE_LOCATION, "map") {} },
            onFindLocationPermissionRequested = { reasonRes, requestId ->
                permissionCoordinator.request(PrivacyPermissionCoordinator.Purpose.PRECISE_LOCATION, requestId) {}
            },
            onFindLocationPermissionCancelled = {},
            onAccountLogoutRequested = { accountViewModel.onAction(AccountUiAction.Logout) },
            onShowUserAgreement = {},
            onShowPrivacyPolicy = {},
            onShowPermissionStatus = {},
            onRevokeFeatureConsents = { privacyViewModel.onAction(PrivacyUiAction.RevokeAllConsents) },
            canRevokeFeatureConsents = !revokingFeatureConsents,
            canClearLocalDeviceRecords = true,
            onDeleteAccountRequested = { accountDeletionUi.open { true } },
            privacyPublicationDetails = PrivacyPublicationDetails(
                BuildConfig.PRIVACY_OPERATOR, BuildConfig.PRIVACY_CONTACT_EMAIL, BuildConfig.LOG_RETENTION_PERIOD,
                BuildConfig.DATA_PROCESSORS,
            ),
            onClearLocalDeviceRecords = {},
            onCreateDeviceShare = { deviceId -> shareViewModel.onAction(ShareUiAction.CreateInvitation(deviceId)) },
            onRequestCloudBinding = { shareViewModel.onAction(ShareUiAction.RequestCloudBinding(Build.MODEL)) },
            boundDeviceIdProvider = ::boundDeviceId,
            onOpenReceivedFile = { uri -> lifecycleScope.launch { openReceivedUri(uri, "") } },
            touchViewModel = touchViewModel,
            onAcceptShareInvite = { token -> pendingShareInviteToken = null; shareViewModel.onAction(ShareUiAction.AcceptInvitation(token)) },
            onDismissShareInvite = { pendingShareInviteToken = null },
            onConfirmFleetJoin = { token -> pendingFleetJoinToken = null; fleetViewModel.joinFleet(token) },
            onDismissFleetJoin = { pendingFleetJoinToken = null },
            onCancelControlAuthorization = { prompt -> appContainer.deviceLinkSession.cancelAuthorization(prompt.requestId) },
        )
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (deepLinkHandler.handle(intent) == DeepLinkHandler.HandlingResult.AUTHENTICATION_REQUIRED) {
            pendingAuthenticatedIntent = intent
        }
    }

    internal fun consumePendingAuthenticatedIntent() {
        val intent = pendingAuthenticatedIntent ?: return
        pendingAuthenticatedIntent = null
        handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        isActivityForeground = true
    }

    override fun onStop() {
        isActivityForeground = false
        homeViewModel.onForegroundChanged(false)
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        permissionCoordinator.saveState(outState)
    }

    override fun onDestroy() {
        fleetMapController.dismiss()
        if (isFinishing) permissionCoordinator.close()
        super.onDestroy()
    }

    override fun setStatus(message: String) {
        Log.i(TAG, "event=status message=$message")
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    internal suspend fun renderHomeState(state: HomeUiState) {
        HomeStateCollector(this).emit(state)
    }

    /**
     * Sends a pending shared text or file once the app is signed in and a share target is confirmed.
     */
    internal fun flushPendingShareIfReady() {
        if (accountViewModel.uiState.value.session == null) return
        val target = pendingShareViewModel.expectedTarget ?: return
        pendingShareViewModel.pendingSharedText?.let { transferViewModel.onAction(TransferUiAction.SendText(it)) }
        pendingShareViewModel.pendingSharedUri?.let { transferViewModel.onAction(TransferUiAction.SendFile(it.toString())) }
        pendingShareViewModel.clear()
    }

    internal fun setRevokingFeatureConsents(isRevoking: Boolean) {
        revokingFeatureConsents = isRevoking
    }

    internal fun completeFeatureConsentRevocation() {
        permissionCoordinator.revokeAll()
    }

    internal fun openRuntimePermissionSettings(purpose: PrivacyPermissionCoordinator.Purpose?) {
        startSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
    }

    internal fun showFirstPrivacySummaryIfNeeded() {
        if (!privacyViewModel.uiState.value.settings.privacy.hasShownUnifiedSummary) {
            privacyUiHost.showFirstPrivacySummary()
        }
    }

    private fun requestBluetoothConnection(target: DeviceTarget, shareRequestId: Long?, wifiSelectionRequestId: Long?) {
        permissionBridge.requestBluetoothAccess("connect-${target.address}") { outcome ->
            if (outcome != PrivacyPermissionCoordinator.Outcome.GRANTED) {
                shareRequestId?.let { pendingShareViewModel.clear() }
                homeViewModel.cancelWifiTargetSelection(wifiSelectionRequestId)
            }
        }
    }

    private fun hasMapConsent(): Boolean = permissionCoordinator.hasFeatureConsent(PrivacyPermissionCoordinator.Purpose.PRECISE_LOCATION)

    private fun boundDeviceId(): String = shareViewModel.uiState.value.binding?.carDeviceId.orEmpty()

    private fun openHotspotSettings() = startSettings(Settings.ACTION_WIRELESS_SETTINGS)

    private fun startSettings(action: String, data: Uri? = null) {
        runCatching { startActivity(Intent(action).apply { if (data != null) setData(data) }) }
            .onFailure { setStatus(getString(R.string.ui_open_app_failed)) }
    }

    private companion object {
        const val TAG = "AirPushMain"
    }
}
