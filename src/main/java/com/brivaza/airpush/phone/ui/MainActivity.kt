/*
 * Hosts the whole phone app in one activity. onCreate builds everything in a fixed order:
 * AppContainer, then the view models, then the system hosts (permission, media picker, capability,
 * fleet map, deep link), then the effect handlers, then the lifecycle-bound collectors, and
 * finally the Compose content. Each later step reads lateinit fields set by the steps before it,
 * so the order cannot change. System callbacks (permission results, enable screens, the Wi-Fi
 * add-network result, new intents) come back here and are routed to the permission coordinator or
 * the matching view model. Pending deep links, invite tokens and shared content wait in fields
 * until sign-in or a connected target lets them go through.
 */
package com.brivaza.airpush.phone.ui

import android.content.Intent
import android.location.LocationManager
import android.net.MacAddress
import android.net.wifi.WifiNetworkSuggestion
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.compose.rememberNavController
import com.brivaza.airpush.core.model.CastRequest
import com.brivaza.airpush.core.model.SystemWifiRequest
import com.brivaza.airpush.core.model.SystemWifiResult
import com.brivaza.airpush.core.model.TransferSource
import com.brivaza.airpush.devicelink.AirPushDeviceLink
import com.brivaza.airpush.feature.cast.CastUiAction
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
import com.brivaza.airpush.feature.mine.AppUpdateCheckTrigger
import com.brivaza.airpush.feature.mine.AppUpdateViewModel
import com.brivaza.airpush.feature.mine.AppUpdateViewModelFactory
import com.brivaza.airpush.feature.mine.FleetViewModel
import com.brivaza.airpush.feature.mine.FleetViewModelFactory
import com.brivaza.airpush.feature.mine.PrivacyDocumentScreen
import com.brivaza.airpush.feature.mine.PrivacyDocumentType
import com.brivaza.airpush.feature.mine.PrivacyPublicationDetails
import com.brivaza.airpush.feature.mine.PrivacyUiAction
import com.brivaza.airpush.feature.mine.PrivacyViewModel
import com.brivaza.airpush.feature.mine.PrivacyViewModelFactory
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
import kotlinx.coroutines.launch

/**
 * The app's single activity: builds the app graph once, the view models through their factories,
 * the system hosts and effect handlers, runs every collector while the activity is started, and
 * shows AirPushApp.
 */
class MainActivity : ComponentActivity(), StatusSink {
    /**
     * Main-thread handler. FleetMapController receives it in createHosts; it is internal, so other
     * code in the package can post to it too.
     */
    internal val main = Handler(Looper.getMainLooper())
    /**
     * Set first in onCreate. Every view model factory and effect handler gets its dependencies
     * from this one container.
     */
    private lateinit var appContainer: AppContainer

    /**
     * These lateinit view models are assigned only in createViewModels. Reading one before
     * onCreate reaches that call throws UninitializedPropertyAccessException. The internal ones
     * are also read by the collector helpers, which receive this activity.
     */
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
    /**
     * Created lazily by the viewModels delegate, scoped to this activity like the others. Its
     * first access is onHostCreated in onCreate. It holds a shared text or file until
     * flushPendingShareIfReady can send it.
     */
    private val pendingShareViewModel: PendingShareViewModel by viewModels { PendingShareViewModelFactory() }

    /**
     * Built in createHosts. The coordinator must exist before PermissionBridge, FleetMapController
     * and the effect handlers, because each of them receives it or calls into it.
     */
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
    /**
     * Created eagerly with the activity, because createHosts and createEffectHandlers both pass it
     * on before any UI exists.
     */
    private val privacyUiHost = PrivacyUiHost()
    private lateinit var accountDeletionUi: AccountDeletionUi
    private lateinit var deepLinkHandler: DeepLinkHandler

    /**
     * Only read as initialGpsEnabled when AirPushApp is composed. It is not Compose state, so
     * changing it later does not recompose.
     */
    internal var gpsEnabled = false
    /**
     * Compose state, so the privacy screen's revoke button turns off (canRevokeFeatureConsents)
     * while a revocation is running.
     */
    internal var revokingFeatureConsents by mutableStateOf(false)
    /**
     * True between onStart and onStop.
     */
    internal var isActivityForeground = false
    /**
     * A deep link that DeepLinkHandler refused until sign-in. consumePendingAuthenticatedIntent
     * replays it.
     */
    private var pendingAuthenticatedIntent: Intent? = null
    /**
     * Filled by FleetEffectHandler when a fleet invite has to wait.
     * consumePendingAuthenticatedIntent replays it before any pending intent.
     */
    private var pendingFleetInviteToken: String? = null
    /**
     * Set through DeviceEffectHandler. The share handler reads it as an empty string when unset,
     * and the UI reads it as "AutoBox".
     */
    private var rememberedDeviceName: String? = null
    /**
     * These Compose-state fields each drive a dialog in AirPushApp. Non-null shows the dialog, and
     * the dismiss or confirm callbacks set the field back to null.
     */
    private var pendingShareInviteToken by mutableStateOf<String?>(null)
    private var pendingFleetJoinToken by mutableStateOf<String?>(null)
    private var fleetJoinBlockedMessageRes by mutableStateOf<Int?>(null)
    private var fleetAccessBlockedMessageRes by mutableStateOf<Int?>(null)
    private var controlAuthorizationPrompt by mutableStateOf<AirPushDeviceLink.AuthorizationPrompt?>(null)
    /**
     * The one outstanding add-network request, as the caller's request id paired with the network.
     * The launcher callback needs it, because the system result does not carry it.
     */
    private var pendingWifiNetwork: Pair<Long, SystemWifiRequest>? = null

    /** Reports the system "add network" screen's answer for the Wi-Fi network home asked for. */
    private val addWifiNetworkLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val (requestId, network) = pendingWifiNetwork ?: return@registerForActivityResult
        // Cleared before reporting. A result that arrives with nothing pending returns at the line
        // above and is ignored.
        pendingWifiNetwork = null
        // Accepted only if the screen returned RESULT_OK and the first result code is missing,
        // SUCCESS or ALREADY_EXISTS. For example, RESULT_OK with the list [ALREADY_EXISTS] counts
        // as ACCEPTED. RESULT_OK with a missing or empty list also counts, because firstOrNull
        // gives null. A non-OK result code is CANCELLED whatever the list says.
        val isAccepted = result.resultCode == RESULT_OK &&
            result.data?.getIntegerArrayListExtra(Settings.EXTRA_WIFI_NETWORK_RESULT_LIST)?.firstOrNull()
                .let { it == null || it == Settings.ADD_WIFI_RESULT_SUCCESS || it == Settings.ADD_WIFI_RESULT_ALREADY_EXISTS }
        // Echoes both ids back: the one openWifiNetwork was called with and the network's own
        // request id. The home view model can then match the answer to its request.
        homeViewModel.onSystemWifiConnectionResult(
            requestId,
            network.requestId,
            if (isAccepted) SystemWifiResult.ACCEPTED else SystemWifiResult.CANCELLED,
        )
    }

    /**
     * Each setup step below depends on fields set by the one before it. setContent comes last, so
     * composition never sees an unset lateinit.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appContainer = AppContainer(applicationContext)
        // Must come before createHosts, because FleetMapController and the hosts' lambdas use
        // fleetViewModel, privacyViewModel and transferViewModel.
        createViewModels(appContainer)
        createHosts(savedInstanceState)
        // Runs after createHosts, because the handlers take permissionCoordinator,
        // mediaPickerCoordinator and fleetMapController.
        createEffectHandlers()
        // Routes the Google sign-in outcome into the account view model. The token goes with a
        // null second argument. onDestroy swaps both callbacks for no-ops, so results that arrive
        // after this activity is destroyed do nothing here.
        GoogleAuth.onSignedIn = { credential ->
            accountViewModel.onAction(AccountUiAction.SubmitGoogleCredential(credential.idToken, null))
        }
        GoogleAuth.onFailed = { code -> accountViewModel.onAction(AccountUiAction.ReportGoogleFailure(code)) }
        pendingShareViewModel.onHostCreated()
        // Collectors start before the intent is handled and before setContent. Because they only
        // run while STARTED, nothing is collected until onStart.
        startCollectors()
        // Only on a fresh launch. A recreated activity has a non-null savedInstanceState and skips
        // the update check.
        if (savedInstanceState == null) appUpdateViewModel.checkForUpdate(AppUpdateCheckTrigger.APP_START)
        // Handles the launching intent. Deep links that need sign-in are parked in
        // pendingAuthenticatedIntent.
        handleIntent(intent)
        setContent { AirPushContent() }
    }

    /**
     * ViewModelProvider with this activity as owner returns the existing instance after
     * recreation. The factory, and the arguments built for it, are only used when no instance
     * exists yet.
     */
    private fun <T : ViewModel> viewModel(modelClass: Class<T>, factory: ViewModelProvider.Factory): T =
        ViewModelProvider(this, factory)[modelClass]

    /**
     * Each factory receives its use cases from the container. Several view models share the same
     * use case object, for example observeConnectionUseCase and disconnectDeviceUseCase.
     */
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
            PhoneNavigationLocationSource(getSystemService(LOCATION_SERVICE) as LocationManager, ::checkSelfPermission),
            WalkingRoutePlanner(File(cacheDir, "walking_routes")),
        ))
        transferViewModel = viewModel(TransferViewModel::class.java, TransferViewModelFactory(
            c.observeTransferUseCase, c.observeClipboardEventsUseCase, c.sendTransferUseCase,
            c.sendTextWithFallbackUseCase, c.sendWebLinkUseCase, c.sendClipboardUseCase, c.requestClipboardUseCase,
            c.acceptIncomingTransferUseCase, c.rejectIncomingTransferUseCase, c.cancelTransferUseCase,
            c.resumePendingIncomingTransferUseCase,
        ))
        // The trailing lambda lets the cast view model ask isCastMediaAvailable, against this
        // activity's ContentResolver, whether a URI can still be opened.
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
        // The update check compares against this build's version name and its version code widened
        // to Long.
        appUpdateViewModel = viewModel(AppUpdateViewModel::class.java, AppUpdateViewModelFactory(
            AppUpdateRepositoryImpl(applicationContext), BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE.toLong(),
        ))
    }

    /**
     * Builds the objects that talk to the system. The lambdas they receive call back into view
     * models and activity methods when the user or the system answers.
     */
    private fun createHosts(savedInstanceState: Bundle?) {
        // The coordinator reports status through setStatus and pushes each permission decision
        // into the privacy view model as SyncPermission. It opens the app settings screen when
        // asked.
        permissionCoordinator = PrivacyPermissionCoordinator(
            this,
            ::setStatus,
            { capability, decision, hasConsent ->
                privacyViewModel.onAction(PrivacyUiAction.SyncPermission(capability, decision, hasConsent))
            },
            { purpose -> openRuntimePermissionSettings(purpose) },
        )
        // Restores pending permission work saved by onSaveInstanceState. The bundle is null on a
        // fresh launch.
        permissionCoordinator.restoreState(savedInstanceState)
        // The Bluetooth and location enable lambdas go through requestSystemEnable. Their answer
        // arrives in onActivityResult. The location lambda reads permissionBridge only when it is
        // called, so it can use the bridge being built here.
        permissionBridge = PermissionBridge(
            this,
            permissionCoordinator,
            this,
            { requestId, onResult ->
                requestSystemEnable(PrivacyPermissionCoordinator.Purpose.BLUETOOTH, requestId, PermissionBridge.bluetoothEnableIntent(), onResult)
            },
            { requestId, onResult ->
                requestSystemEnable(PrivacyPermissionCoordinator.Purpose.PRECISE_LOCATION, requestId, permissionBridge.locationEnableIntent(), onResult)
            },
        )
        // Registers its result launchers, so it is built here, before the activity is started.
        mediaPickerCoordinator = MediaPickerCoordinator(
            this,
            { uri -> transferViewModel.onAction(TransferUiAction.Send(contentSource(uri), null)) },
            { uri -> startCast(uri.toString(), "video") },
            { uri -> startCast(uri.toString(), "image") },
        )
        // A cast pick of kind "image" opens the image picker and any other kind opens the video
        // picker. Online links cast with kind "online". Received URIs are opened in a coroutine on
        // lifecycleScope.
        systemCapabilityHost = MainSystemCapabilityHost(
            this,
            permissionBridge,
            mediaPickerCoordinator,
            { kind -> if (kind == "image") mediaPickerCoordinator.pickCastImage() else mediaPickerCoordinator.pickCastVideo() },
            { url -> startCast(url, "online") },
            ::openHotspotSettings,
            { uri, mime -> lifecycleScope.launch { openReceivedUri(uri, mime) } },
            ::openWifiNetwork,
        )
        // The map controller gets the main handler, the fleet view model, map consent checks and
        // the bound device id. onDestroy dismisses it.
        fleetMapController = FleetMapController(this, main, fleetViewModel, this, ::hasMapConsent, ::boundDeviceId)
        // The trailing lambda logs the account out through the account view model.
        accountDeletionUi = AccountDeletionUi(this, privacyUiHost, ::setStatus) {
            accountViewModel.onAction(AccountUiAction.Logout)
        }
        // Links the deep-link parser to this activity's state. The handler's
        // AUTHENTICATION_REQUIRED result is what handleIntent parks.
        deepLinkHandler = DeepLinkHandler(object : DeepLinkHandler.Callbacks {
            // Signed in means the account state holds a non-null session.
            override fun isAuthenticated(): Boolean = accountViewModel.uiState.value.session != null
            // requiresSignIn is not used here. Every fleet invite goes straight to the fleet
            // handler's join confirmation.
            override fun onFleetInvite(token: String, requiresSignIn: Boolean) = fleetEffectHandler.confirmJoinFleet(token)
            // Stored as Compose state, which shows the accept-invite dialog in AirPushApp.
            override fun onShareInvite(token: String) { pendingShareInviteToken = token }
            // The file is held first and then a send is tried. If no signed-in session or target
            // is ready yet, it stays pending.
            override fun onSharedFile(uri: Uri) { pendingShareViewModel.acceptFile(uri); flushPendingShareIfReady() }
            override fun onSharedText(text: String) {
                // Shared text is marked as needing control of the target, which changes how
                // captureShareTargetUseCase picks the target.
                pendingShareViewModel.acceptText(text, shouldRequireControl = true)
                flushPendingShareIfReady()
            }
            // Build-time switch handed to the deep-link parser.
            override fun canonicalFleetEnabled(): Boolean = BuildConfig.CANONICAL_FLEET_ENABLED
        })
    }

    private fun createEffectHandlers() {
        // Adapts privacyUiHost.showSensitiveDisclosure to a five-argument function, supplying the
        // string resolver. The share and fleet handlers use this adapter.
        val disclosure: (Int, Int, Int, () -> Unit, () -> Unit) -> Unit = { title, message, confirm, onConfirm, onReject ->
            privacyUiHost.showSensitiveDisclosure(title, message, confirm, DisclosureStringResolver(this), onConfirm, onReject)
        }
        // The lambdas start Google sign-in with the web client id on lifecycleScope, replay the
        // waiting deep link after sign-in, and drop it.
        accountEffectHandler = AccountEffectHandler(
            this, lifecycleScope, this,
            { lifecycleScope.launch { GoogleAuth.signIn(this@MainActivity, BuildConfig.GOOGLE_WEB_CLIENT_ID) } },
            { consumePendingAuthenticatedIntent() },
            { pendingAuthenticatedIntent = null },
        )
        // The name lambda fills rememberedDeviceName. The two empty lambdas do nothing. The last
        // one revokes everything the permission coordinator holds.
        deviceEffectHandler = DeviceEffectHandler(
            this, this, { name -> rememberedDeviceName = name }, {}, {},
            { permissionCoordinator.revokeAll() },
        )
        // Kind "image" opens the image picker and any other kind opens the video picker. The
        // second argument of that lambda is ignored.
        transferCastEffectHandler = TransferCastEffectHandler(
            this, transferViewModel, permissionCoordinator, this,
            mediaPickerCoordinator::pickTransferFile,
            { kind, _ -> if (kind == "image") mediaPickerCoordinator.pickCastImage() else mediaPickerCoordinator.pickCastVideo() },
            ::openHotspotSettings,
            privacyUiHost::showSensitiveDisclosure,
        )
        // Cloud consent is read and written through the settings repository. The device name falls
        // back to an empty string and the phone name is Build.MODEL.
        shareEffectHandler = ShareEffectHandler(
            this, shareViewModel, this,
            appContainer.settingsRepository::hasCloudConsent, { appContainer.settingsRepository.setCloudConsent() },
            ::isBound, ::boundDeviceId,
            { rememberedDeviceName.orEmpty() }, { Build.MODEL }, disclosure,
        )
        // Same consent and binding lambdas as the share handler, plus callbacks that park fleet
        // tokens and blocked-message resources in this activity's state.
        fleetEffectHandler = FleetEffectHandler(
            this, fleetViewModel, accountViewModel, fleetMapController, this,
            ::hasMapConsent, ::grantMapConsent, appContainer.settingsRepository::hasCloudConsent, { appContainer.settingsRepository.setCloudConsent() },
            ::boundDeviceId, ::isBound,
            { accountViewModel.onAction(AccountUiAction.RequestGoogleSignIn) },
            { token -> pendingFleetInviteToken = token },
            { messageRes ->
                if (messageRes == R.string.fleet_join_binding_required_message) {
                    // Only the binding-required message goes to the join-blocked dialog. Every
                    // other message resource goes to the access-blocked dialog.
                    fleetJoinBlockedMessageRes = messageRes
                } else {
                    fleetAccessBlockedMessageRes = messageRes
                }
            },
            { token -> pendingFleetJoinToken = token },
            disclosure,
        )
    }

    /**
     * Called once from onCreate. repeatOnLifecycle cancels every child below on onStop and
     * launches them again on each onStart. Effects sent while stopped are collected only after the
     * next start.
     */
    private fun startCollectors() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { collectHomeUiState() }
                launch { collectDeviceState() }
                launch { collectDeviceEffects() }
                launch { collectFindState() }
                launch { collectTransferUiEffects() }
                launch { collectTransferUiState() }
                launch { collectCastUiState() }
                launch { collectCastUiEffects() }
                launch { collectTouchEffects() }
                launch { collectNetworkShareState() }
                launch { collectNetworkShareEffects() }
                launch { collectAccountState() }
                launch { collectAccountEffects() }
                launch { collectPrivacyState() }
                // A new collector object is built each time the activity re-enters STARTED.
                launch { PrivacyEffectCollector(this@MainActivity).collectEffects() }
                launch { PrivacyStateCollector(this@MainActivity).collectStates() }
                launch { ShareEffectCollector(this@MainActivity).collectEffects() }
                launch { FleetEffectCollector(this@MainActivity).collectEffects() }
                // Mirrors the device link's authorization prompt into Compose state. AirPushApp
                // shows it while non-null.
                launch { AirPushDeviceLink.authorizationPrompt.collect { controlAuthorizationPrompt = it } }
            }
        }
    }

    @androidx.compose.runtime.Composable
    private fun AirPushContent() {
        // Survives recomposition but not activity recreation. Only shownDocument below is
        // saveable.
        val navController = rememberNavController()
        // The agreement links sit on the sign-in and register pages, where the sign-in gate sends every
        // other route back to sign-in: the document opens over the page instead, and back closes it.
        var shownDocument by rememberSaveable { mutableStateOf<PrivacyDocumentType?>(null) }
        // Built from BuildConfig on every recomposition and shared with the document dialog below.
        val publicationDetails = PrivacyPublicationDetails(
            BuildConfig.PRIVACY_OPERATOR, BuildConfig.PRIVACY_CONTACT_EMAIL, BuildConfig.LOG_RETENTION_PERIOD,
            BuildConfig.DATA_PROCESSORS, BuildConfig.PRIVACY_POLICY_URL, BuildConfig.ACCOUNT_DELETION_URL,
        )
        // Wires the UI to view models, hosts and handlers. A dialog's confirm callback clears its
        // token before acting, so the dialog closes even if the action fails.
        // onShareTargetSelected flushes only when confirmTarget accepts the request id.
        // canRevokeFeatureConsents follows revokingFeatureConsents, so it recomposes, while
        // initialGpsEnabled is read once.
        AirPushApp(
            appContainer = appContainer,
            homeViewModel = homeViewModel,
            deviceViewModel = deviceViewModel,
            deviceSettingsViewModel = deviceSettingsViewModel,
            findViewModel = findViewModel,
            transferViewModel = transferViewModel,
            castViewModel = castViewModel,
            touchViewModel = touchViewModel,
            accountViewModel = accountViewModel,
            privacyViewModel = privacyViewModel,
            shareViewModel = shareViewModel,
            fleetViewModel = fleetViewModel,
            appUpdateViewModel = appUpdateViewModel,
            initialGpsEnabled = gpsEnabled,
            hasMapConsent = ::hasMapConsent,
            onMapConsentRequested = { onResult -> requestMapConsent(onResult) },
            onBluetoothRequested = permissionBridge::requestBluetoothAccess,
            onUserConnectionRequested = { pendingShareViewModel.markAutomaticTargetAttempted() },
            onRevokeFeatureConsents = { privacyViewModel.onAction(PrivacyUiAction.RevokeAllConsents) },
            canRevokeFeatureConsents = !revokingFeatureConsents,
            canClearLocalDeviceRecords = true,
            onClearLocalDeviceRecords = ::confirmClearLocalDeviceRecords,
            privacyPublicationDetails = publicationDetails,
            pendingShareRequestId = pendingShareViewModel.selectionRequestId,
            onShareSelectionCancelled = { requestId -> pendingShareViewModel.clear(requestId) },
            onShareTargetSelected = { requestId, target, _ ->
                if (pendingShareViewModel.confirmTarget(requestId, target, null)) flushPendingShareIfReady()
            },
            shouldRetainDeviceSelectionOnStop = permissionCoordinator::hasPendingSystemInteraction,
            onWifiRequested = permissionBridge::requestWifiHighSpeedAccess,
            onWifiPermissionCancelled = permissionBridge::cancelWifiHighSpeedAccess,
            onOpenSystemWifiSettings = { startSettings(Settings.ACTION_WIFI_SETTINGS) },
            onGpsRequested = permissionBridge::requestGpsFromCompose,
            onFindLocationPermissionRequested = { requestId, onResult ->
                permissionCoordinator.request(PrivacyPermissionCoordinator.Purpose.PRECISE_LOCATION, requestId) { outcome ->
                    onResult(outcome == PrivacyPermissionCoordinator.Outcome.GRANTED)
                }
            },
            onFindLocationPermissionCancelled = { requestId ->
                permissionCoordinator.cancel(PrivacyPermissionCoordinator.Purpose.PRECISE_LOCATION, requestId)
            },
            onStorageAccessReady = permissionBridge::hasStorageAccessReady,
            onStoragePermissionRequested = permissionBridge::requestStorageAccess,
            onOpenReceivedFile = { file -> systemCapabilityHost.openReceivedFile(file.contentUri, file.mimeType) },
            onShareReceivedFiles = { files ->
                systemCapabilityHost.shareReceivedFiles(files.map { it.contentUri }, files.map { it.mimeType })
            },
            onTransferFileSelected = { transferViewModel.onAction(TransferUiAction.PickFile) },
            onCastMediaSelected = { kind, mimeType -> castViewModel.onAction(CastUiAction.PickMedia(kind, mimeType)) },
            onCastOnlineLink = systemCapabilityHost::castOnlineLink,
            onOpenHotspotSettings = ::openHotspotSettings,
            onAccountLogoutRequested = { accountViewModel.onAction(AccountUiAction.Logout) },
            onHomeFailure = ::setStatus,
            controlAuthorizationPrompt = controlAuthorizationPrompt,
            onCancelControlAuthorization = { requestId -> AirPushDeviceLink.cancelAuthorization(requestId) },
            boundDeviceIdProvider = ::boundDeviceId,
            onHomeStatus = ::setStatus,
            systemCapabilityHost = systemCapabilityHost,
            onDeleteAccountRequested = accountDeletionUi::open,
            privacyUiHost = privacyUiHost,
            onCreateDeviceShare = shareEffectHandler::createInvitationWithDisclosure,
            onRequestCloudBinding = shareEffectHandler::requestCloudBindingWithDisclosure,
            pendingShareInviteToken = pendingShareInviteToken,
            onAcceptShareInvite = { token ->
                pendingShareInviteToken = null
                shareEffectHandler.bindByShareCode(token)
            },
            onDismissShareInvite = { pendingShareInviteToken = null },
            onSendShareInvitation = shareEffectHandler::sendShareText,
            onCopyShareInvitation = shareEffectHandler::copyShareText,
            pendingFleetJoinToken = pendingFleetJoinToken,
            onConfirmFleetJoin = { token ->
                pendingFleetJoinToken = null
                fleetEffectHandler.joinFleet(token)
            },
            onDismissFleetJoin = { pendingFleetJoinToken = null },
            fleetJoinBlockedMessageRes = fleetJoinBlockedMessageRes,
            onDismissFleetJoinBlocked = { fleetJoinBlockedMessageRes = null },
            fleetAccessBlockedMessageRes = fleetAccessBlockedMessageRes,
            onDismissFleetAccessBlocked = { fleetAccessBlockedMessageRes = null },
            onOpenFleetMap = fleetEffectHandler::openFleetMap,
            onRefreshFleet = fleetEffectHandler::openFleet,
            onCreateFleet = fleetEffectHandler::createFleet,
            onLeaveFleet = fleetEffectHandler::leaveFleet,
            onInviteFleet = fleetEffectHandler::inviteToFleet,
            rememberedDeviceNameProvider = { rememberedDeviceName ?: "AutoBox" },
            navController = navController,
            onShowUserAgreement = { shownDocument = PrivacyDocumentType.USER_AGREEMENT },
            onShowPrivacyPolicy = { shownDocument = PrivacyDocumentType.PRIVACY_POLICY },
            onShowPermissionStatus = { navController.navigateSecondary(AirPushRoutes.PRIVACY_APP_PERMISSIONS) },
        )
        // Full-width dialog over the current page. Back or dismiss sets shownDocument to null. The
        // screen's fourth argument can switch to another document without closing.
        shownDocument?.let { type ->
            Dialog({ shownDocument = null }, DialogProperties(usePlatformDefaultWidth = false)) {
                PrivacyDocumentScreen(type, publicationDetails, { shownDocument = null }, { shownDocument = it }, Modifier.fillMaxSize())
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent, so later reads of intent see the newest one.
        setIntent(intent)
        handleIntent(intent)
    }

    /**
     * Only AUTHENTICATION_REQUIRED parks the intent. A newer parked intent replaces an older one.
     */
    private fun handleIntent(intent: Intent?) {
        if (deepLinkHandler.handle(intent) == DeepLinkHandler.HandlingResult.AUTHENTICATION_REQUIRED) {
            pendingAuthenticatedIntent = intent
        }
    }

    /** Replays the deep link or fleet invitation that waited for sign-in. */
    internal fun consumePendingAuthenticatedIntent() {
        // The parked fleet invite is replayed first, then the parked intent.
        pendingFleetInviteToken?.let { token ->
            pendingFleetInviteToken = null
            fleetEffectHandler.confirmJoinFleet(token)
        }
        val intent = pendingAuthenticatedIntent ?: return
        // Cleared before replaying. If the link still needs sign-in, handleIntent parks it again
        // rather than looping.
        pendingAuthenticatedIntent = null
        handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        isActivityForeground = true
        // Foreground counts for the home view model only while an account session exists.
        homeViewModel.onForegroundChanged(accountViewModel.uiState.value.session != null)
    }

    override fun onStop() {
        // Flag and home state are cleared before super.onStop.
        isActivityForeground = false
        homeViewModel.onForegroundChanged(false)
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with restoreState in createHosts, so pending permission requests survive
        // recreation.
        permissionCoordinator.saveState(outState)
    }

    @Deprecated("Results of the runtime permission requests the coordinator starts.")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The coordinator returns true for request codes it started. Other codes fall through to
        // the default handling.
        if (!permissionCoordinator.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            @Suppress("DEPRECATION")
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    @Deprecated("Results of the system enable screens the coordinator starts.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The coordinator maps request codes it issued to a purpose. For Bluetooth and location,
        // the bridge's check of the current system state decides, not the result code. For
        // example, a location screen closed with RESULT_CANCELED still gives GRANTED if location
        // is now on.
        val purpose = permissionCoordinator.systemEnablePurpose(requestCode)
        val isEnabled = when (purpose) {
            PrivacyPermissionCoordinator.Purpose.BLUETOOTH -> permissionBridge.isSystemBluetoothEnabled()
            PrivacyPermissionCoordinator.Purpose.PRECISE_LOCATION -> permissionBridge.isSystemLocationEnabled()
            else -> resultCode == RESULT_OK
        }
        val outcome = if (isEnabled) PrivacyPermissionCoordinator.Outcome.GRANTED else PrivacyPermissionCoordinator.Outcome.DENIED
        // Codes the coordinator did not issue are passed to super.
        if (!permissionCoordinator.onSystemEnableResult(requestCode, outcome)) {
            @Suppress("DEPRECATION")
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        // Swaps the sign-in callbacks for no-ops, so results after destruction do nothing here.
        GoogleAuth.onSignedIn = { }
        GoogleAuth.onFailed = { }
        fleetMapController.dismiss()
        // Closed only when finishing. On a configuration change the coordinator's pending work
        // carries over through saveState and restoreState.
        if (isFinishing) permissionCoordinator.close()
        super.onDestroy()
    }

    /**
     * StatusSink implementation handed to the hosts and handlers. Each message is logged and shown
     * as a short toast.
     */
    override fun setStatus(message: String) {
        Log.i(TAG, "event=status message=$message")
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    internal suspend fun renderHomeState(state: HomeUiState) {
        // A new collector is built for each emitted state.
        HomeStateCollector(this).emit(state)
    }

    /**
     * Sends a pending shared text or file once signed in and the confirmed target is the one the
     * link is connected to.
     */
    internal fun flushPendingShareIfReady() {
        // Each guard returns and leaves the share pending for a later call, from onSharedFile,
        // onSharedText or target selection. Example: shared text arrives while signed out, so
        // nothing is sent until a session exists and the method is called again.
        if (accountViewModel.uiState.value.session == null) return
        val requestId = pendingShareViewModel.pendingSharedRequestId ?: return
        val expectedTarget = pendingShareViewModel.expectedTarget ?: return
        // A null result means the expected target cannot be used now. The share stays pending.
        val shareTarget = appContainer.captureShareTargetUseCase(
            expectedTarget,
            pendingShareViewModel.shouldRequireControlForPendingShare,
        ) ?: return
        if (!pendingShareViewModel.canDispatchTo(shareTarget)) return
        val text = pendingShareViewModel.pendingSharedText
        val uri = pendingShareViewModel.pendingSharedUri
        // If both are set, the text wins over the file.
        val source = when {
            text != null -> TransferSource.Text(text)
            uri != null -> contentSource(uri)
            else -> return
        }
        // Cleared before sending, so a second call cannot send the same share again.
        pendingShareViewModel.clear(requestId)
        transferViewModel.onAction(TransferUiAction.Send(source, shareTarget))
    }

    /**
     * The JVM name avoids a signature clash with the generated setter of the
     * revokingFeatureConsents property.
     */
    @JvmName("updateRevokingFeatureConsents")
    internal fun setRevokingFeatureConsents(isRevoking: Boolean) {
        revokingFeatureConsents = isRevoking
    }

    internal fun completeFeatureConsentRevocation() {
        // Coordinator grants are dropped first. The view model then runs its cleanup for the
        // current revocation id.
        permissionCoordinator.revokeAll()
        privacyViewModel.startConsentRevocationCleanup(
            privacyViewModel.uiState.value.consentRevocationId,
            { !networkShareViewModel.uiState.value.isSharing || networkShareViewModel.stopSharing("privacy-revoke-${System.nanoTime().toString(16)}") },
            { PermissionBridge.revokeGrantedRuntimePermissions(this) },
        )
    }

    /**
     * The purpose is only logged. It always opens this package's app details screen.
     */
    internal fun openRuntimePermissionSettings(purpose: PrivacyPermissionCoordinator.Purpose?) {
        Log.i(TAG, "event=open_permission_settings purpose=$purpose")
        startSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
    }

    internal fun showFirstPrivacySummaryIfNeeded() {
        // Skipped while finishing or destroyed. Otherwise the summary is shown once, then marked
        // shown so it does not appear again.
        if (isFinishing || isDestroyed) return
        if (!privacyViewModel.uiState.value.settings.privacySettings.hasShownPrivacySummary) {
            privacyUiHost.showFirstPrivacySummary()
            privacyViewModel.onAction(PrivacyUiAction.MarkSummaryShown)
        }
    }

    private fun requestSystemEnable(
        purpose: PrivacyPermissionCoordinator.Purpose,
        requestId: String,
        intent: Intent,
        onResult: (PrivacyPermissionCoordinator.Outcome) -> Unit,
    ) {
        // The coordinator assigns the request code and remembers the purpose. The result comes
        // back through onActivityResult.
        permissionCoordinator.requestSystemEnable(purpose, requestId, { requestCode ->
            @Suppress("DEPRECATION")
            startActivityForResult(intent, requestCode)
        }, onResult)
    }

    /** Privacy centre: asks first, then clears the device history and reports the result. */
    private fun confirmClearLocalDeviceRecords() {
        // The clear runs only after the user confirms.
        privacyUiHost.showConfirmAction(
            R.string.privacy_clear_records_title, R.string.privacy_clear_records_message, R.string.ui_clear, true, {
                lifecycleScope.launch {
                    // Each clear gets a fresh random id. The boolean result picks the done or
                    // failed toast.
                    val isCleared = deviceViewModel.clearLocalDeviceHistory("privacy-clear-records-${java.util.UUID.randomUUID()}")
                    setStatus(getString(if (isCleared) R.string.privacy_clear_records_done else R.string.privacy_clear_records_failed))
                }
            },
        )
    }

    private fun requestMapConsent(onResult: (Boolean) -> Unit) {
        // Map consent is precise-location consent under the fixed request id "find-map".
        permissionCoordinator.request(PrivacyPermissionCoordinator.Purpose.PRECISE_LOCATION, "find-map") { outcome ->
            onResult(outcome == PrivacyPermissionCoordinator.Outcome.GRANTED)
        }
    }

    /**
     * Requests map consent without acting on the answer.
     */
    private fun grantMapConsent() = requestMapConsent {}

    private fun hasMapConsent(): Boolean =
        permissionCoordinator.hasFeatureConsent(PrivacyPermissionCoordinator.Purpose.PRECISE_LOCATION)

    /**
     * True only when a cloud binding exists and reports bound.
     */
    private fun isBound(): Boolean = shareViewModel.uiState.value.cloudBinding?.isBound == true

    /**
     * Empty string when there is no binding.
     */
    private fun boundDeviceId(): String = shareViewModel.uiState.value.cloudBinding?.deviceId.orEmpty()

    private fun startCast(contentUri: String, mediaKind: String) {
        castViewModel.onAction(CastUiAction.Start(CastRequest(contentUri, mediaKind, contentUri.substringAfterLast('/'), null)))
    }

    /** A picked or shared file as a transfer source, with the name, type and size the resolver reports. */
    private fun contentSource(uri: Uri): TransferSource.ContentUri {
        // Defaults are the last path segment and a size of -1. A failed query is swallowed by
        // runCatching. A null column keeps its default: a provider that reports "clip.mp4" with a
        // null size gives that name and -1.
        var displayName = uri.lastPathSegment.orEmpty()
        var sizeBytes = -1L
        runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    if (!cursor.isNull(0)) displayName = cursor.getString(0)
                    if (!cursor.isNull(1)) sizeBytes = cursor.getLong(1)
                }
            }
        }
        // The MIME type is empty when the resolver reports none.
        return TransferSource.ContentUri(uri.toString(), displayName, contentResolver.getType(uri).orEmpty(), sizeBytes)
    }

    /** Offers the car's hotspot through the system "add network" screen (Android 11 and later). */
    private fun openWifiNetwork(requestId: Long, network: SystemWifiRequest) {
        // Below Android 11 the screen does not exist, so the request fails at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            homeViewModel.onSystemWifiConnectionResult(requestId, network.requestId, SystemWifiResult.FAILED)
            return
        }
        // A WPA2 suggestion. The BSSID is pinned only when the request has one.
        val suggestion = WifiNetworkSuggestion.Builder()
            .setSsid(network.ssid)
            .setWpa2Passphrase(network.passphrase)
            .apply { network.bssid?.let { setBssid(MacAddress.fromString(it)) } }
            .build()
        // Set before launching, because the launcher callback reads it to know which request
        // answered.
        pendingWifiNetwork = requestId to network
        runCatching {
            addWifiNetworkLauncher.launch(
                Intent(Settings.ACTION_WIFI_ADD_NETWORKS)
                    .putParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST, arrayListOf(suggestion)),
            )
        }.onFailure {
            // If the screen cannot start, the pending entry is dropped and FAILED is reported.
            pendingWifiNetwork = null
            homeViewModel.onSystemWifiConnectionResult(requestId, network.requestId, SystemWifiResult.FAILED)
        }
    }

    /**
     * Opens the general wireless settings screen.
     */
    private fun openHotspotSettings() = startSettings(Settings.ACTION_WIRELESS_SETTINGS)

    private fun startSettings(action: String, data: Uri? = null) {
        // A failed start only shows the "open app failed" toast.
        runCatching { startActivity(Intent(action).apply { if (data != null) setData(data) }) }
            .onFailure { setStatus(getString(R.string.ui_open_app_failed)) }
    }

    private companion object {
        /**
         * The same tag as isCastMediaAvailable's warning log.
         */
        const val TAG = "AirPushMain"
    }
}
