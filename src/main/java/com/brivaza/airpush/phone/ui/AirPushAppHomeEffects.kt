/*
 * Starts home screen effect handling by seeding GPS sharing with the initial flag, then collecting
 * the home view model's uiEffect flow into a HomeEffectCollector. The collector gets the
 * navigation controller, the optional system host, every callback and the four visibility states
 * as they are. Those states are shared with the caller, so an effect that sets one to true shows
 * up directly in the caller's UI.
 */
package com.brivaza.airpush.phone.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.brivaza.airpush.feature.home.HomeViewModel
import com.brivaza.airpush.phone.host.PrivacyPermissionCoordinator
import com.brivaza.airpush.phone.host.SystemCapabilityHost

internal suspend fun collectHomeUiEffects(
    homeViewModel: HomeViewModel,
    initialGpsEnabled: Boolean,
    navController: NavHostController,
    systemCapabilityHost: SystemCapabilityHost?,
    onOpenSystemWifiSettings: () -> Unit,
    onGpsRequested: (String, Boolean, (PrivacyPermissionCoordinator.Outcome) -> Unit) -> Unit,
    onStorageAccessReady: () -> Boolean,
    onHomeFailure: (String) -> Unit,
    onHomeStatus: (String) -> Unit,
    storagePermissionDialogVisible: MutableState<Boolean>,
    fileTransferSheetVisible: MutableState<Boolean>,
    phoneCastSheetVisible: MutableState<Boolean>,
    enableHotspotDialogVisible: MutableState<Boolean>,
) {
    // Runs before collection starts, so GPS sharing is set before the first effect is handled.
    homeViewModel.initializeGpsSharing(initialGpsEnabled)
    homeViewModel.uiEffect.collect(
        HomeEffectCollector(
            navController = navController,
            homeViewModel = homeViewModel,
            systemCapabilityHost = systemCapabilityHost,
            onOpenSystemWifiSettings = onOpenSystemWifiSettings,
            onGpsRequested = onGpsRequested,
            onStorageAccessReady = onStorageAccessReady,
            onHomeFailure = onHomeFailure,
            onHomeStatus = onHomeStatus,
            storagePermissionDialogVisible = storagePermissionDialogVisible,
            fileTransferSheetVisible = fileTransferSheetVisible,
            phoneCastSheetVisible = phoneCastSheetVisible,
            enableHotspotDialogVisible = enableHotspotDialogVisible,
        ),
    )
}
