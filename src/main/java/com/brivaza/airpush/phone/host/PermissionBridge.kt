/*
 * Runs the app's permission requests for location, Wi-Fi, storage and Bluetooth. Each request
 * first goes through PrivacyPermissionCoordinator. For location and Bluetooth, a GRANTED outcome
 * then leads to a check of the matching system switch. If that switch is off, control and the
 * caller's onResult pass to the injected enable callback, which is left to finish the flow. The
 * companion object schedules self-revocation of granted runtime permissions and sets a
 * coordinator-wide flag that the Bluetooth shortcut path checks before it proceeds.
 */
package com.brivaza.airpush.phone.host

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.util.Log

import com.brivaza.airpush.feature.mine.SystemPermissionRevocationResult
import com.brivaza.airpush.phone.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coordinates privacy-safe Compose permission requests.
 *
 * The Bluetooth and location system dialogs are delegated to the injected callbacks,
 * while this bridge owns their request state transitions.
 */
class PermissionBridge(
    private val activity: Activity,
    private val permissionCoordinator: PrivacyPermissionCoordinator,
    private val statusSink: StatusSink,
    private val onBluetoothEnableRequested: (String, (PrivacyPermissionCoordinator.Outcome) -> Unit) -> Unit,
    private val onLocationEnableRequested: (String, (PrivacyPermissionCoordinator.Outcome) -> Unit) -> Unit,
) {
    /**
     * When isEnabled is false, no permission or system check is made and GRANTED is reported at
     * once. Otherwise the precise-location permission is requested first, and only a GRANTED
     * outcome goes on to check whether device location is switched on.
     */
    fun requestGpsFromCompose(
        requestId: String,
        isEnabled: Boolean,
        onResult: (PrivacyPermissionCoordinator.Outcome) -> Unit,
    ) {
        if (!isEnabled) {
            onResult(PrivacyPermissionCoordinator.Outcome.GRANTED)
            return
        }
        permissionCoordinator.request(
            PrivacyPermissionCoordinator.Purpose.PRECISE_LOCATION,
            requestId,
        ) { outcome ->
            if (outcome == PrivacyPermissionCoordinator.Outcome.GRANTED) {
                ensureLocationEnabled(requestId, onResult)
            } else {
                onResult(outcome)
            }
        }
    }

    /**
     * A granted permission is not enough if location services are off. In that case a status
     * message is shown, and finishing onResult is handed to onLocationEnableRequested under the
     * same requestId.
     */
    private fun ensureLocationEnabled(
        requestId: String,
        onResult: (PrivacyPermissionCoordinator.Outcome) -> Unit,
    ) {
        if (isSystemLocationEnabled()) {
            onResult(PrivacyPermissionCoordinator.Outcome.GRANTED)
            return
        }
        statusSink.setStatus(activity.getString(R.string.privacy_location_enable_required))
        onLocationEnableRequested(requestId, onResult)
    }

    fun isSystemLocationEnabled(): Boolean {
        // A missing LocationManager is treated as location being off.
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return false
        return manager.isLocationEnabled
    }

    fun locationEnableIntent(): Intent =
        Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)

    fun requestWifiHighSpeedAccess(
        requestId: String,
        onResult: (PrivacyPermissionCoordinator.Outcome) -> Unit,
    ) {
        permissionCoordinator.request(
            PrivacyPermissionCoordinator.Purpose.WIFI,
            requestId,
            onResult,
        )
    }

    /**
     * Uses the same WIFI purpose and requestId as requestWifiHighSpeedAccess, so the coordinator
     * can match the pending request it should drop.
     */
    fun cancelWifiHighSpeedAccess(requestId: String) {
        permissionCoordinator.cancel(PrivacyPermissionCoordinator.Purpose.WIFI, requestId)
    }

    /**
     * True only when the storage runtime permissions are held and storage feature consent was
     * given. If either is missing, the result is false.
     */
    fun hasStorageAccessReady(): Boolean =
        permissionCoordinator.hasRequiredPermissions(
            PrivacyPermissionCoordinator.Purpose.STORAGE,
        ) && permissionCoordinator.hasFeatureConsent(
            PrivacyPermissionCoordinator.Purpose.STORAGE,
        )

    fun requestStorageAccess(
        requestId: String,
        onResult: (PrivacyPermissionCoordinator.Outcome) -> Unit,
    ) {
        permissionCoordinator.request(
            PrivacyPermissionCoordinator.Purpose.STORAGE,
            requestId,
            onResult,
        )
    }

    /**
     * The coordinator is skipped only when all of these hold: scan is not required, the device
     * runs Android 12 or later, BLUETOOTH_CONNECT is already granted and feature consent exists.
     * If shouldRequireScan is true, the request always goes through the coordinator via the
     * overload below.
     */
    fun requestBluetoothAccess(
        requestId: String,
        shouldRequireScan: Boolean,
        onResult: (PrivacyPermissionCoordinator.Outcome) -> Unit,
    ) {
        val purpose = PrivacyPermissionCoordinator.Purpose.BLUETOOTH
        val canEnableClassicWithoutPrompt =
            !shouldRequireScan &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED &&
                permissionCoordinator.hasFeatureConsent(purpose)
        if (canEnableClassicWithoutPrompt) {
            // On the shortcut path the result is CANCELLED in two cases: the activity is finishing
            // or destroyed, or a self-revocation is pending. In either case no enable dialog is
            // started.
            if (activity.isFinishing ||
                activity.isDestroyed ||
                permissionCoordinator.hasPendingSelfRevocation()
            ) {
                onResult(PrivacyPermissionCoordinator.Outcome.CANCELLED)
            } else {
                ensureBluetoothEnabled(requestId, onResult)
            }
            return
        }
        requestBluetoothAccess(requestId, onResult)
    }

    fun requestBluetoothAccess(
        requestId: String,
        onResult: (PrivacyPermissionCoordinator.Outcome) -> Unit,
    ) {
        permissionCoordinator.request(PrivacyPermissionCoordinator.Purpose.BLUETOOTH, requestId) { outcome ->
            if (outcome == PrivacyPermissionCoordinator.Outcome.GRANTED) {
                ensureBluetoothEnabled(requestId, onResult)
            } else {
                onResult(outcome)
            }
        }
    }

    /**
     * A device with no Bluetooth adapter reports an "unsupported" status and CANCELLED. A disabled
     * adapter hands onResult to onBluetoothEnableRequested. Only an adapter that is already
     * enabled yields GRANTED here.
     */
    private fun ensureBluetoothEnabled(
        requestId: String,
        onResult: (PrivacyPermissionCoordinator.Outcome) -> Unit,
    ) {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) {
            statusSink.setStatus(activity.getString(R.string.privacy_bluetooth_unsupported))
            onResult(PrivacyPermissionCoordinator.Outcome.CANCELLED)
            return
        }
        if (!adapter.isEnabled) {
            onBluetoothEnableRequested(requestId, onResult)
            return
        }
        onResult(PrivacyPermissionCoordinator.Outcome.GRANTED)
    }

    fun isSystemBluetoothEnabled(): Boolean {
        // On Android 12 and later, reading adapter state needs BLUETOOTH_CONNECT. Below that, the
        // coordinator's BLUETOOTH requirements decide. Without permission the method returns false
        // and never touches the adapter.
        val hasPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            permissionCoordinator.hasRequiredPermissions(
                PrivacyPermissionCoordinator.Purpose.BLUETOOTH,
            )
        }
        if (!hasPermission) return false
        return try {
            BluetoothAdapter.getDefaultAdapter()?.isEnabled == true
        } catch (error: SecurityException) {
            Log.w(
                "AirPushPermissions",
                "event=bluetooth_enable_state_failed reason=${error.javaClass.simpleName}",
            )
            false
        }
    }

    companion object {
        const val REQ_ENABLE_BLUETOOTH = 4
        const val REQ_ENABLE_LOCATION = 5

        /**
         * Runs on the IO dispatcher because it makes package manager queries. It returns
         * NONE_GRANTED when no dangerous permission is granted, and SETTINGS_REQUIRED below
         * Android 13, where revokeSelfPermissionsOnKill does not exist. Otherwise it returns
         * SCHEDULED, and the platform applies the revocation only when the app process is killed.
         */
        suspend fun revokeGrantedRuntimePermissions(
            context: Context,
        ): SystemPermissionRevocationResult = withContext(Dispatchers.IO) {
            val applicationContext = context.applicationContext
            val packageManager = applicationContext.packageManager
            // requestedPermissions can be null, so orEmpty turns that into an empty list. distinct
            // keeps a permission listed twice from being checked twice.
            val declared = packageManager.getPackageInfo(
                applicationContext.packageName,
                PackageManager.GET_PERMISSIONS,
            ).requestedPermissions.orEmpty().distinct()
            // Only granted permissions with the dangerous (runtime) protection level can be self-revoked.
            val granted = declared.filter { permission ->
                applicationContext.checkSelfPermission(permission) ==
                    PackageManager.PERMISSION_GRANTED &&
                    (packageManager.getPermissionInfo(permission, 0).protectionLevel and
                        PermissionInfo.PROTECTION_MASK_BASE) ==
                    PermissionInfo.PROTECTION_DANGEROUS
            }
            if (granted.isEmpty()) {
                return@withContext SystemPermissionRevocationResult.NONE_GRANTED
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return@withContext SystemPermissionRevocationResult.SETTINGS_REQUIRED
            }
            // The scheduled flag is set before the platform call. If the call throws, the flag is
            // cleared and the exception is rethrown, so it never stays set after a failed request.
            // The accepted state is marked only after the call returns normally.
            PrivacyPermissionCoordinator.markSelfRevocationScheduled(true)
            try {
                applicationContext.revokeSelfPermissionsOnKill(granted)
                PrivacyPermissionCoordinator.markSelfRevocationAccepted()
            } catch (error: RuntimeException) {
                PrivacyPermissionCoordinator.markSelfRevocationScheduled(false)
                throw error
            }
            // Logs only how many permissions were scheduled, not their names.
            Log.i(
                "AirPushPermissions",
                "event=self_permissions_revoke_scheduled count=${granted.size}",
            )
            SystemPermissionRevocationResult.SCHEDULED
        }

        /**
         * Builds the system intent that asks the user to turn Bluetooth on; the caller is
         * responsible for launching it.
         */
        fun bluetoothEnableIntent(): Intent =
            Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
    }
}
