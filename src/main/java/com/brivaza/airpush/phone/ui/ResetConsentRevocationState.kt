/*
 * Resets device-selection state and hides the transfer, cast, online-link and hotspot surfaces
 * while privacy consents are being revoked. The map consent flag is cleared, and the picker,
 * pending-switch and last-requested slots each lose their target and both request ids. Both
 * generation counters are incremented rather than zeroed, so a generation captured earlier no
 * longer matches.
 */
package com.brivaza.airpush.phone.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.feature.mine.PrivacyUiState

internal fun resetConsentRevocationState(
    isMapConsentGranted: MutableState<Boolean>,
    privacyUiState: State<PrivacyUiState>,
    devicePickerGeneration: MutableState<Long>,
    targetRequestGeneration: MutableState<Long>,
    isDevicePickerVisible: MutableState<Boolean>,
    devicePickerShareRequestId: MutableState<Long?>,
    devicePickerWifiSelectionRequestId: MutableState<Long?>,
    pendingSwitchTarget: MutableState<DeviceTarget?>,
    pendingSwitchShareRequestId: MutableState<Long?>,
    pendingSwitchWifiSelectionRequestId: MutableState<Long?>,
    lastRequestedTarget: MutableState<DeviceTarget?>,
    lastRequestedShareRequestId: MutableState<Long?>,
    lastRequestedWifiSelectionRequestId: MutableState<Long?>,
    isFileTransferSheetVisible: MutableState<Boolean>,
    isPhoneCastSheetVisible: MutableState<Boolean>,
    isCastOnlineLinkDialogVisible: MutableState<Boolean>,
    isEnableHotspotDialogVisible: MutableState<Boolean>
) {
    // With no revocation in progress, nothing changes; during one, each call clears the same
    // fields again and bumps both generations again.
    if (!privacyUiState.value.isRevokingConsents) return
    isMapConsentGranted.value = false
    // Example: a generation of 4 becomes 5, so a comparison against the value 4 captured earlier
    // fails.
    devicePickerGeneration.value += 1L
    targetRequestGeneration.value += 1L
    isDevicePickerVisible.value = false
    // The share and Wi-Fi selection ids are cleared together with each slot's target, so no slot
    // keeps a request id after its target is gone.
    devicePickerShareRequestId.value = null
    devicePickerWifiSelectionRequestId.value = null
    pendingSwitchTarget.value = null
    pendingSwitchShareRequestId.value = null
    pendingSwitchWifiSelectionRequestId.value = null
    lastRequestedTarget.value = null
    lastRequestedShareRequestId.value = null
    lastRequestedWifiSelectionRequestId.value = null
    // Every sheet and dialog this function knows of is hidden, whatever its previous visibility.
    isFileTransferSheetVisible.value = false
    isPhoneCastSheetVisible.value = false
    isCastOnlineLinkDialogVisible.value = false
    isEnableHotspotDialogVisible.value = false
}
