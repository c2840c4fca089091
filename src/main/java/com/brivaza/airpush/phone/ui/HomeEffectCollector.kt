/*
 * Turns each home UI effect into a phone-side action. These actions are navigation, opening system
 * Wi-Fi, GPS and storage permission flows, setting shared visibility states to show sheets and
 * dialogs, and reporting failure codes or status text. Results of Wi-Fi and GPS requests go back
 * to the home view model. Each result is tagged with the request id from the effect, so the view
 * model can match it to the request it issued.
 */
package com.brivaza.airpush.phone.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.brivaza.airpush.core.model.SystemWifiResult
import com.brivaza.airpush.feature.home.HomeUiEffect
import com.brivaza.airpush.feature.home.HomeViewModel
import com.brivaza.airpush.phone.host.PrivacyPermissionCoordinator
import com.brivaza.airpush.phone.host.SystemCapabilityHost

import kotlinx.coroutines.flow.FlowCollector

internal class HomeEffectCollector(
    private val navController: NavHostController,
    private val homeViewModel: HomeViewModel,
    private val systemCapabilityHost: SystemCapabilityHost?,
    private val onOpenSystemWifiSettings: () -> Unit,
    private val onGpsRequested: (String, Boolean, (PrivacyPermissionCoordinator.Outcome) -> Unit) -> Unit,
    private val onStorageAccessReady: () -> Boolean,
    private val onHomeFailure: (String) -> Unit,
    private val onHomeStatus: (String) -> Unit,
    private val storagePermissionDialogVisible: MutableState<Boolean>,
    private val fileTransferSheetVisible: MutableState<Boolean>,
    private val phoneCastSheetVisible: MutableState<Boolean>,
    private val enableHotspotDialogVisible: MutableState<Boolean>,
) : FlowCollector<HomeUiEffect> {
    override suspend fun emit(effect: HomeUiEffect) {
        when (effect) {
            is HomeUiEffect.Navigate -> navController.navigate(effect.destination.route())
            is HomeUiEffect.OpenSystemWifiNetwork -> {
                // Stale effects are dropped: the network is opened only if the view model still
                // treats both this effect's request id and the network's request id as current.
                if (homeViewModel.isSystemWifiRequestCurrent(effect.requestId, effect.network.requestId)) {
                    val host = systemCapabilityHost
                    if (host != null) {
                        host.openWifiNetwork(effect.requestId, effect.network)
                    } else {
                        // Without a host the network cannot be opened, so a FAILED result is
                        // reported right away with both ids.
                        homeViewModel.onSystemWifiConnectionResult(
                            effect.requestId,
                            effect.network.requestId,
                            SystemWifiResult.FAILED,
                        )
                    }
                }
            }
            HomeUiEffect.OpenSystemWifiSettings -> onOpenSystemWifiSettings()
            is HomeUiEffect.RequestGpsPermission -> {
                // The permission key joins a fixed prefix with the request id, so request id 7
                // gives home-gps-7. The enable flag is passed along unchanged.
                onGpsRequested("home-gps-${effect.requestId}", effect.isEnabled) { outcome ->
                    when (outcome) {
                        PrivacyPermissionCoordinator.Outcome.GRANTED -> {
                            homeViewModel.onGpsPermissionResult(effect.requestId, true, effect.isEnabled)
                        }
                        PrivacyPermissionCoordinator.Outcome.DENIED -> {
                            homeViewModel.onGpsPermissionResult(effect.requestId, false, effect.isEnabled)
                        }
                        // A cancelled or busy outcome is neither a grant nor a denial, so the
                        // request is aborted instead. The second argument is true only for BUSY.
                        PrivacyPermissionCoordinator.Outcome.CANCELLED,
                        PrivacyPermissionCoordinator.Outcome.BUSY -> {
                            homeViewModel.onGpsPermissionAborted(
                                effect.requestId,
                                outcome == PrivacyPermissionCoordinator.Outcome.BUSY,
                            )
                        }
                    }
                }
            }
            HomeUiEffect.RequestStoragePermission -> {
                // When storage access is already available, the grant is reported directly and no
                // dialog is shown.
                if (onStorageAccessReady()) {
                    homeViewModel.onStoragePermissionResult(isGranted = true)
                } else {
                    storagePermissionDialogVisible.value = true
                }
            }
            // These branches only set a shared state to true. Hiding the sheet or dialog again is
            // up to whoever observes that state.
            HomeUiEffect.ShowFileTransferSheet -> fileTransferSheetVisible.value = true
            HomeUiEffect.ShowPhoneCastSheet -> phoneCastSheetVisible.value = true
            HomeUiEffect.ShowEnableHotspotDialog -> enableHotspotDialogVisible.value = true
            is HomeUiEffect.ShowFailure -> onHomeFailure(effect.errorCode)
            is HomeUiEffect.ShowStatus -> onHomeStatus(effect.message)
        }
    }
}
