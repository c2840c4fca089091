/*
 * Builds the "Mine" tab's navigation graph: a primary "mine" route plus secondary pages for
 * profile, password, account, privacy, update, feedback, sharing, cloud and fleet. Screen state
 * and navigation flags arrive as MutableState owned by the caller, so a value written from one
 * page's lambda is still there when another page reads it. MineEffectCollector must be composed
 * inside the "mine" entry, where it routes the view model's effects to navigation and the dialog
 * flag. Pages reach the view models only through onAction calls, handler wrappers or the callbacks
 * passed in.
 */
package com.brivaza.airpush.phone.ui

import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.brivaza.airpush.core.designsystem.AirPushSecondaryPageStyle
import com.brivaza.airpush.feature.mine.AccountUiAction
import com.brivaza.airpush.feature.mine.AccountUiState
import com.brivaza.airpush.feature.mine.AccountViewModel
import com.brivaza.airpush.feature.mine.AppPermissionUiItem
import com.brivaza.airpush.feature.mine.AppPermissionsScreen
import com.brivaza.airpush.feature.mine.AppUpdateCheckTrigger
import com.brivaza.airpush.feature.mine.AppUpdateUiState
import com.brivaza.airpush.feature.mine.AppUpdateViewModel
import com.brivaza.airpush.feature.mine.ChangePasswordScreen
import com.brivaza.airpush.feature.mine.CloudScreen
import com.brivaza.airpush.feature.mine.DeviceShareScreen
import com.brivaza.airpush.feature.mine.FeedbackScreen
import com.brivaza.airpush.feature.mine.FeedbackSubmissionResult
import com.brivaza.airpush.feature.mine.FeedbackUiAction
import com.brivaza.airpush.feature.mine.FeedbackViewModel
import com.brivaza.airpush.feature.mine.FleetScreen
import com.brivaza.airpush.feature.mine.FleetUiState
import com.brivaza.airpush.feature.mine.ForgotPasswordScreen
import com.brivaza.airpush.feature.mine.LoginScreen
import com.brivaza.airpush.feature.mine.MineScreen
import com.brivaza.airpush.feature.mine.MineUiState
import com.brivaza.airpush.feature.mine.MineViewModel
import com.brivaza.airpush.feature.mine.MySharesScreen
import com.brivaza.airpush.feature.mine.PrivacyDocumentScreen
import com.brivaza.airpush.feature.mine.PrivacyDocumentType
import com.brivaza.airpush.feature.mine.PrivacyPublicationDetails
import com.brivaza.airpush.feature.mine.PrivacyScreen
import com.brivaza.airpush.feature.mine.PrivacyUiState
import com.brivaza.airpush.feature.mine.PrivacyViewModel
import com.brivaza.airpush.feature.mine.ProfileScreen
import com.brivaza.airpush.feature.mine.R
import com.brivaza.airpush.feature.mine.RegisterScreen
import com.brivaza.airpush.feature.mine.ShareUiState
import com.brivaza.airpush.feature.mine.ShareViewModel
import com.brivaza.airpush.feature.mine.VersionUpdateScreen
import com.brivaza.airpush.phone.privacy.AppPermissionSettings
import java.util.UUID

/**
 * Keeps one collection of mineViewModel.uiEffect alive for the given back stack entry and hands
 * each effect to a collector built from the navigation objects.
 */
@Composable
internal fun MineEffectCollector(
    mineViewModel: MineViewModel,
    appUpdateViewModel: AppUpdateViewModel,
    navController: NavHostController,
    sourceEntry: NavBackStackEntry,
    isMoreFeaturesDialogVisible: MutableState<Boolean>
) {
    // Keyed on the view model and the entry id, so collection restarts if either changes and is
    // cancelled when this composable leaves composition.
    LaunchedEffect(mineViewModel, sourceEntry.id) {
        // The collector gets navController, the source entry, the update view model and the dialog
        // flag, but not mineViewModel itself.
        mineViewModel.uiEffect.collect(
            MineEffectCollector(
                navController = navController,
                sourceEntry = sourceEntry,
                appUpdateViewModel = appUpdateViewModel,
                isMoreFeaturesDialogVisible = isMoreFeaturesDialogVisible
            )
        )
    }
}

/**
 * Registers every Mine route on the builder. Plain values such as mineUiState are read when each
 * destination recomposes, while State parameters are read through .value inside the destination so
 * changes recompose only that page.
 */
internal fun NavGraphBuilder.mineNavGraph(
    navController: NavHostController,
    mineUiState: MineUiState,
    mineViewModel: MineViewModel,
    accountUiState: AccountUiState,
    accountViewModel: AccountViewModel,
    privacyUiState: PrivacyUiState,
    privacyViewModel: PrivacyViewModel,
    shareUiState: State<ShareUiState>,
    shareViewModel: ShareViewModel,
    fleetUiState: State<FleetUiState>,
    feedbackViewModel: FeedbackViewModel,
    feedbackLanguage: String,
    appUpdateUiState: AppUpdateUiState,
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
    onInviteFleet: () -> Unit
) {
    // A null transition lets the NavHost default apply; the secondary page style is used only when
    // the page on the other side is a secondary route.
    composable(
        route = "mine",
        exitTransition = {
            if (isSecondaryPageRoute(targetState.destination.route)) AirPushSecondaryPageStyle.exitTransition()
            else null
        },
        popEnterTransition = {
            if (isSecondaryPageRoute(initialState.destination.route)) AirPushSecondaryPageStyle.popEnterTransition()
            else null
        }
    ) { sourceEntry ->
        MineEffectCollector(mineViewModel, appUpdateViewModel, navController, sourceEntry, isMoreFeaturesDialogVisible)
        // Any other click is logged with the current route and dropped. This covers taps that land
        // while the entry is animating out or is no longer on top, so they never reach
        // mineViewModel.
        MineScreen(
            uiState = mineUiState,
            onAction = { action ->
                // Only forward actions while this entry is the resumed top of the back stack.
                if (navController.currentBackStackEntry?.id == sourceEntry.id &&
                    sourceEntry.lifecycle.currentState == Lifecycle.State.RESUMED
                ) mineViewModel.onAction(action)
                else Log.i("AirPushNavigation", "event=mine_navigation_ignored stage=click current=${navController.currentDestination?.route}")
            },
            modifier = Modifier.fillMaxSize()
        )
    }
    secondaryComposable("profile", emptyList()) {
        // Arguments in order: ui state, back, open change_password, logout, modifier.
        ProfileScreen(mineUiState, { navController.popBackStack() }, { navController.navigateSecondary("change_password") }, onAccountLogoutRequested, Modifier.fillMaxSize())
    }
    secondaryComposable("change_password", emptyList()) {
        // A missing email becomes empty, which keeps the submit guard below from sending a
        // request.
        val accountEmail = mineUiState.accountEmail.orEmpty()
        // The flags are hoisted outside this entry, so without clearing them on entry and whenever
        // the email changes, a previous visit's sent or error state would show again.
        LaunchedEffect(accountEmail) {
            clearChangePasswordState(isChangePasswordSubmitting, isChangePasswordLinkSent, changePasswordError)
        }
        ChangePasswordScreen(accountEmail, isChangePasswordSubmitting.value, isChangePasswordLinkSent.value, changePasswordError.value, {
            // Blocks a blank email and repeated taps while a request is in flight.
            if (accountEmail.isNotBlank() && !isChangePasswordSubmitting.value) {
                // Submitting is set and the old error cleared before dispatching, so the screen
                // shows progress immediately.
                isChangePasswordSubmitting.value = true
                changePasswordError.value = null
                // A fresh random UUID string is generated for each request that passes the guard.
                accountViewModel.onAction(AccountUiAction.RequestPasswordReset(accountEmail, UUID.randomUUID().toString()))
            }
        }, { navController.popBackStack() }, onAccountLogoutRequested, Modifier.fillMaxSize())
    }
    secondaryComposable("app_update", emptyList()) {
        // Opening the page does not check by itself; the screen calls onCheckForUpdate with the
        // PAGE_ENTER trigger.
        VersionUpdateScreen(
            uiState = appUpdateUiState,
            onBack = { navController.popBackStack() },
            onCheckForUpdate = { appUpdateViewModel.checkForUpdate(AppUpdateCheckTrigger.PAGE_ENTER) },
            onUpdateNow = StartDownloadAction(appUpdateViewModel),
            modifier = Modifier.fillMaxSize()
        )
    }
    secondaryComposable("feedback", emptyList()) {
        // Collected with the entry's lifecycle, so updates stop while the page is below STARTED.
        val feedbackUiState by feedbackViewModel.uiState.collectAsStateWithLifecycle()
        // These two states are remembered per entry composition and are lost when the feedback
        // page leaves the back stack.
        val feedbackOwnerId = remember { mutableStateOf<String?>(null) }
        val feedbackResult = remember { mutableStateOf<FeedbackSubmissionResult?>(null) }
        // Feedback effects are collected into the owner id and result states above for as long as
        // this entry is composed.
        LaunchedEffect(feedbackViewModel) {
            collectFeedbackEffects(feedbackViewModel, feedbackOwnerId, feedbackResult)
        }
        // When a different ownerId prepares attachments, it becomes the tracked owner and any
        // stale result is cleared. Closing clears the owner only if it still matches. A success
        // acknowledgment clears the result and pops the page, and a new submit clears the previous
        // result first.
        FeedbackScreen(
            isSubmitting = feedbackUiState.isSubmitting,
            ownerId = feedbackUiState.ownerId,
            isPreparingImages = feedbackUiState.isPreparingImages,
            attachments = feedbackUiState.attachments,
            rejectedImageUris = feedbackUiState.rejectedImageUris,
            onPrepareAttachments = { ownerId, uris ->
                if (feedbackOwnerId.value != ownerId) { feedbackOwnerId.value = ownerId; feedbackResult.value = null }
                feedbackViewModel.onAction(FeedbackUiAction.PrepareAttachments(ownerId, uris))
            },
            onClosePage = { ownerId ->
                if (feedbackOwnerId.value == ownerId) feedbackOwnerId.value = null
                feedbackViewModel.onAction(FeedbackUiAction.ClosePage(ownerId))
            },
            submissionResult = feedbackResult.value,
            onAcknowledgeFailure = { feedbackResult.value = null },
            onAcknowledgeSuccess = { feedbackResult.value = null; navController.popBackStack() },
            onSubmit = { ownerId, description, retainedUris ->
                feedbackResult.value = null
                feedbackViewModel.onAction(FeedbackUiAction.Submit(ownerId, description, retainedUris, feedbackLanguage))
            },
            modifier = Modifier.fillMaxSize()
        )
    }
    secondaryComposable("login", emptyList()) {
        // Before going to forgot_password the message and reset-link flag are cleared. Before
        // going to register the message and challenge id are cleared and the resend delay is reset
        // to 0, so each page starts fresh.
        LoginScreen(accountUiState, accountMessage.value, accountMessageIsError.value, loginAgreementChecked.value, { loginAgreementChecked.value = it }, AccountActionDispatcher(accountViewModel), { accountMessage.value = null; isForgotResetLinkSent.value = false; navController.navigateSecondary("forgot_password") }, { accountMessage.value = null; registrationChallengeId.value = null; registrationResendAfterSeconds.value = 0L; navController.navigateSecondary("register") }, onShowUserAgreement, onShowPrivacyPolicy, Modifier.fillMaxSize())
    }
    secondaryComposable("register", emptyList()) {
        // The lambda before the modifier shows a local validation message, always flagged as an
        // error.
        RegisterScreen(accountUiState, accountMessage.value, accountMessageIsError.value, registrationChallengeId.value, registrationResendAfterSeconds.value, registerAgreementChecked.value, { registerAgreementChecked.value = it }, AccountActionDispatcher(accountViewModel), { navController.popBackStack() }, onShowUserAgreement, onShowPrivacyPolicy, { accountMessage.value = it; accountMessageIsError.value = true }, Modifier.fillMaxSize())
    }
    secondaryComposable("forgot_password", emptyList()) {
        // The login lambda pops the existing login entry and everything above it, then pushes a
        // new single-top login. From login -> forgot_password, for example, the stack ends with
        // just one login.
        ForgotPasswordScreen(accountUiState, accountMessage.value, accountMessageIsError.value, isForgotResetLinkSent.value, AccountActionHandler(accountViewModel), { navController.popBackStack() }, { navController.navigate("login") { popUpTo("login") { inclusive = true }; launchSingleTop = true } }, Modifier.fillMaxSize())
    }
    secondaryComposable("privacy", emptyList()) {
        // The delete flow receives a predicate that is true only while "privacy" is the current
        // destination. Deletion is offered only when the account state is not loading.
        PrivacyScreen(onBack = { navController.popBackStack() }, onOpenDocument = { type -> navController.navigateSecondary("privacy_document/${type.name}") }, onOpenAppPermissions = { navController.navigateSecondary("privacy_app_permissions") }, onRevokeFeatureConsents = onRevokeFeatureConsents, onClearLocalDeviceRecords = onClearLocalDeviceRecords, canClearLocalDeviceRecords = canClearLocalDeviceRecords, canRevokeFeatureConsents = canRevokeFeatureConsents, onDeleteAccountRequested = { onDeleteAccountRequested { navController.currentDestination?.route == "privacy" } }, canDeleteAccount = !accountUiState.isLoading, modifier = Modifier.fillMaxSize())
    }
    // An unknown or missing type fails valueOf inside runCatching and falls back to
    // USER_AGREEMENT. For example, "privacy_document/XYZ" opens the user agreement.
    secondaryComposable("privacy_document/{type}", arguments = listOf(navArgument("type") { type = NavType.StringType })) { entry ->
        val type = runCatching { PrivacyDocumentType.valueOf(entry.arguments?.getString("type").orEmpty()) }.getOrDefault(PrivacyDocumentType.USER_AGREEMENT)
        // When an entry with the same route is already on the stack, popBackStack returns to it
        // instead of pushing a duplicate. After opening A then B, opening A again pops back to the
        // first A.
        PrivacyDocumentScreen(documentType = type, publicationDetails = privacyPublicationDetails, onBack = { navController.popBackStack() }, onOpenDocument = { nextType ->
            val route = "privacy_document/${nextType.name}"
            if (!navController.popBackStack(route, inclusive = false)) navController.navigateSecondary(route)
        }, modifier = Modifier.fillMaxSize())
    }
    secondaryComposable("privacy_app_permissions", emptyList()) {
        // The activity-level context is needed to launch settings and show the toast.
        val context = LocalContext.current
        // The application context keys the refresh effect and is passed to it.
        val applicationContext = context.applicationContext
        val lifecycleOwner = LocalLifecycleOwner.current
        // Remembered per entry and filled by the refresh effect below.
        val permissionItems = remember { mutableStateOf<List<AppPermissionUiItem>>(emptyList()) }
        val isOpeningSettings = remember { mutableStateOf(false) }
        // Restarts only if the lifecycle owner or application context changes.
        LaunchedEffect(lifecycleOwner, applicationContext) { refreshAppPermissionsWhenResumed(lifecycleOwner, isOpeningSettings, applicationContext, permissionItems) }
        // Permission rows are enabled only while no settings launch is pending.
        AppPermissionsScreen(permissionItems.value, !isOpeningSettings.value, { navController.popBackStack() }, { setting ->
            if (!isOpeningSettings.value) {
                // Set before launching so a second tap during the launch is ignored.
                isOpeningSettings.value = true
                // If settings cannot be opened, the flag is reset so the user can try again, and a
                // short toast explains why.
                if (!AppPermissionSettings.open(context, setting)) {
                    isOpeningSettings.value = false
                    Toast.makeText(context, context.getString(R.string.privacy_perm_settings_unavailable), Toast.LENGTH_SHORT).show()
                }
            }
        }, Modifier.fillMaxSize())
    }
    secondaryComposable("device_share", emptyList()) {
        // boundDeviceIdProvider is called on each recomposition of this entry, so the screen gets
        // the id current at that moment.
        DeviceShareScreen(shareUiState.value, ShareActionHandler(shareViewModel), { navController.popBackStack() }, boundDeviceIdProvider(), onCreateDeviceShare, Modifier.fillMaxSize())
    }
    secondaryComposable("my_shares", emptyList()) {
        // Reading shareUiState.value here makes only this entry recompose when share state
        // changes.
        MySharesScreen(shareUiState.value, ShareActionHandler(shareViewModel), { navController.popBackStack() }, Modifier.fillMaxSize())
    }
    secondaryComposable("cloud", emptyList()) {
        // The phone name is read from its provider each time this entry recomposes.
        CloudScreen(shareUiState.value, phoneNameProvider(), ShareActionHandler(shareViewModel), { navController.popBackStack() }, onRequestCloudBinding, Modifier.fillMaxSize())
    }
    secondaryComposable("fleet", emptyList()) {
        // Runs once each time the fleet entry enters composition, so re-opening the page triggers
        // another refresh.
        LaunchedEffect(Unit) { runRefreshFleet(onRefreshFleet) }
        FleetScreen(fleetUiState.value, { navController.popBackStack() }, onOpenFleetMap, onCreateFleet, onLeaveFleet, onInviteFleet, Modifier.fillMaxSize())
    }
    // This route draws nothing. On first composition it immediately hands off to the update page.
    composable("software_update") { LaunchedEffect(Unit) { navController.navigateToAppUpdate() } }
}
