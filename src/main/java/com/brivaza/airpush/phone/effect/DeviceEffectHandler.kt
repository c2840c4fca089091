/*
 * Turns device, find, device-settings and privacy effects into host reactions: localized status
 * messages through the StatusSink, error logs, and callbacks about the connected device's name,
 * connection, disconnection and revoked consents. Failure effects carry string codes that are
 * mapped to specific messages, and any unknown code falls back to a generic retry message. Device
 * state and effects work together: connection is reported from state, while disconnection is
 * reported only from the Disconnected effect. Many effect variants are accepted with no action.
 */
package com.brivaza.airpush.phone.effect

import android.app.Activity
import android.util.Log
import com.brivaza.airpush.feature.device.DeviceUiEffect
import com.brivaza.airpush.feature.device.DeviceUiState
import com.brivaza.airpush.feature.device.FindUiEffect
import com.brivaza.airpush.feature.device.FindUiState
import com.brivaza.airpush.feature.mine.PrivacyUiEffect
import com.brivaza.airpush.phone.R
import com.brivaza.airpush.phone.host.StatusSink

/**
 * Realizes device/control one-shots.
 */
class DeviceEffectHandler(
    private val activity: Activity,
    private val statusSink: StatusSink,
    private val onConnectedDeviceName: (String?) -> Unit,
    private val onDeviceConnected: () -> Unit,
    private val onDeviceDisconnected: () -> Unit,
    private val onConsentsRevoked: () -> Unit,
) {
    /**
     * Empty on purpose: find state changes produce nothing here, and only find failures are shown.
     */
    fun renderFindState(state: FindUiState) {
        // Find state is not rendered by this handler.
    }

    fun renderFindEffect(effect: FindUiEffect) {
        when (effect) {
            is FindUiEffect.ShowFailure -> {
                // Each code is matched exactly, so a code with a different spelling or case gets
                // the generic retry text, not a specific one.
                val msg = when (effect.code) {
                    "find_history_unavailable" ->
                        activity.getString(R.string.privacy_history_unavailable)
                    "find_device_identity_missing" ->
                        activity.getString(R.string.ui_identity_missing)
                    "find_device_not_connected" ->
                        activity.getString(R.string.ui_find_not_connected)
                    else -> activity.getString(R.string.ui_operation_retry)
                }
                statusSink.setStatus(msg)
            }
        }
    }

    /**
     * Only ShowFailure reacts, and it writes to the log under TAG_SETTINGS without any visible
     * status; the other settings effects are ignored.
     */
    fun renderDeviceSettingsEffect(effect: com.brivaza.airpush.feature.device.DeviceSettingsUiEffect) {
        when (effect) {
            is com.brivaza.airpush.feature.device.DeviceSettingsUiEffect.RenderEvent ->
                Unit
            com.brivaza.airpush.feature.device.DeviceSettingsUiEffect.WallpaperSubmitted ->
                Unit
            is com.brivaza.airpush.feature.device.DeviceSettingsUiEffect.LogDownloaded ->
                Unit
            com.brivaza.airpush.feature.device.DeviceSettingsUiEffect.FeedbackSubmitted -> Unit
            is com.brivaza.airpush.feature.device.DeviceSettingsUiEffect.ShowFailure ->
                Log.e(TAG_SETTINGS, "event=device_settings_ui_failed error_code=${effect.code}")
        }
    }

    /**
     * Only connected states trigger callbacks, and they do so for each such state, so repeated
     * emissions repeat both calls. The name is passed before onDeviceConnected, so that listener
     * sees the current name. A disconnected state does nothing here.
     */
    fun renderDeviceState(state: DeviceUiState) {
        if (state.isConnected) {
            onConnectedDeviceName(state.deviceName)
            onDeviceConnected()
        }
    }

    fun renderDeviceEffect(effect: DeviceUiEffect) {
        when (effect) {
            is DeviceUiEffect.Navigate -> Unit
            DeviceUiEffect.ShowDevicePicker -> Unit
            is DeviceUiEffect.RequestBluetoothConnection -> Unit
            DeviceUiEffect.OpenBluetoothSettings -> Unit
            DeviceUiEffect.OpenWifiSettings -> Unit
            // The name is cleared to null first, then the message is shown, and only after that is
            // onDeviceDisconnected called.
            DeviceUiEffect.Disconnected -> {
                onConnectedDeviceName(null)
                statusSink.setStatus(activity.getString(R.string.ui_bt_disconnected_done))
                onDeviceDisconnected()
            }
            is DeviceUiEffect.ShowFailure -> {
                // Every failure is logged before mapping, including codes that show no message.
                Log.e(TAG_DEVICE, "event=device_ui_failed error_code=${effect.code}")
                // Both identity codes in the first branch are silent. The identity timeout and the
                // connection timeout share one message from the device feature's resources. The
                // six authorization failures collapse into one generic message, and any unlisted
                // code gets the retry text, so a new code must be added here to get its own
                // message.
                when (effect.code) {
                    "bluetooth_identity_unavailable",
                    "bluetooth_identity_mismatch",
                    -> Unit
                    "bluetooth_identity_timeout" ->
                        statusSink.setStatus(
                            activity.getString(com.brivaza.airpush.feature.device.R.string.device_connection_timeout)
                        )
                    "bluetooth_authorization_cancelled" ->
                        statusSink.setStatus(activity.getString(R.string.control_auth_cancelled))
                    "bluetooth_authorization_rejected",
                    "bluetooth_authorization_failed",
                    "bluetooth_authorization_timeout",
                    "bluetooth_authorization_interrupted",
                    "bluetooth_authorization_send_failed",
                    "bluetooth_authorization_revoked",
                    -> statusSink.setStatus(activity.getString(R.string.control_auth_failed))
                    "bluetooth_authorization_upgrade_required" ->
                        statusSink.setStatus(activity.getString(R.string.control_auth_upgrade_required))
                    "bluetooth_authorization_busy" ->
                        statusSink.setStatus(activity.getString(R.string.control_auth_busy))
                    "bluetooth_connection_timeout" ->
                        statusSink.setStatus(
                            activity.getString(com.brivaza.airpush.feature.device.R.string.device_connection_timeout)
                        )
                    "bluetooth_permission_denied" ->
                        statusSink.setStatus(
                            activity.getString(com.brivaza.airpush.feature.device.R.string.device_bluetooth_permission_denied)
                        )
                    "device_scan_not_started", "device_scan_failed" ->
                        statusSink.setStatus(
                            activity.getString(com.brivaza.airpush.feature.device.R.string.device_scan_failed_hint)
                        )
                    "device_scan_cancelled" ->
                        statusSink.setStatus(
                            activity.getString(com.brivaza.airpush.feature.device.R.string.device_scan_cancelled_hint)
                        )
                    else ->
                        statusSink.setStatus(activity.getString(R.string.ui_operation_retry))
                }
            }
        }
    }

    fun renderPrivacyEffect(effect: PrivacyUiEffect) {
        when (effect) {
            is PrivacyUiEffect.GateRefreshed -> Unit
            // Any privacy failure shows the same update-failed message, no matter what the failure
            // carries; GateRefreshed is ignored.
            PrivacyUiEffect.ConsentsRevoked -> onConsentsRevoked()
            is PrivacyUiEffect.ShowFailure ->
                statusSink.setStatus(activity.getString(R.string.privacy_update_failed))
        }
    }

    /**
     * Separate log tags keep device failures and device-settings failures apart in logcat
     * filtering.
     */
    companion object {
        private const val TAG_DEVICE = "AirPushDeviceUi"
        private const val TAG_SETTINGS = "AirPushDeviceSettingsUi"
    }
}
