/*
 * Releases Bluetooth use after a permission revocation in three phases under authorityLock, each
 * of which first checks that expectedGeneration still owns the connection. The first phase may
 * keep a classic link and stop there. Otherwise restore is blocked and disabled and reconnection
 * is cancelled. Unless a live link may stay, the session is then cleared, the link closed, pending
 * offers rejected and the foreground service stopped. Work between phases runs unlocked, and
 * failures there are only logged.
 */
package com.brivaza.airpush.devicelink

import android.app.Service
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.brivaza.airpush.core.model.LinkTransport

internal suspend fun onBluetoothPermissionRevoked(
    expectedGeneration: Long,
    context: Context,
    shouldCloseConnection: Boolean
) {
    synchronized(AirPushConnectionService.authorityLock) {
        if (!AirPushConnectionService.isOwnerGenerationCurrent(expectedGeneration)) return
        val hasClassicConnectionConsent = context.getSharedPreferences("airpush_privacy_permissions", Context.MODE_PRIVATE)
            .getBoolean("consent_bluetooth", false)
        // A classic Bluetooth link survives while connect permission and consent remain.
        if (!shouldCloseConnection && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val selectedTarget = AirPushConnectionService.userSelectedTarget
            // This also requires the user-selected target to be classic, and an unset
            // consent_bluetooth preference reads as no consent.
            val canKeepClassic = selectedTarget?.transport == LinkTransport.BLUETOOTH_CLASSIC &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                hasClassicConnectionConsent
            if (canKeepClassic) {
                Log.i(
                    "AirPushConnService",
                    "event=bluetooth_permission_released resource=scan action=preserve_classic"
                )
                // Returning here ends the whole call, so restore stays enabled and nothing is
                // closed.
                return
            }
        }
        AirPushConnectionService.isBluetoothPermissionRestoreBlocked = true
        AirPushConnectionService.isRestoreAuthorizationRevoked = true
    }
    runCatching { AirPushConnectionService.disableRestore(context.applicationContext) }
        .onFailure {
            Log.w(
                "AirPushConnService",
                "event=bluetooth_permission_release_failed resource=restore error_type=" + it.javaClass.simpleName
            )
        }
    val serviceToStop = synchronized(AirPushConnectionService.authorityLock) {
        // A newer owner may have taken over while the lock was released, and then this call stops
        // here.
        if (!AirPushConnectionService.isOwnerGenerationCurrent(expectedGeneration)) return
        val service = AirPushConnectionService.activeService
        service?.reconnectJob?.cancel()
        service?.reconnectJob = null
        service?.isRetryExhausted = true
        // Reconnection stays cancelled, but when the caller did not ask to close, a
        // still-connected link is kept and the service keeps running.
        if (!shouldCloseConnection && AirPushDeviceLink.isConnected()) return
        AirPushConnectionService.userSessionSuppressed = true
        AirPushConnectionService.userSelectedTarget = null
        service?.isSessionActive = false
        service?.handoverTimeoutJob?.cancel()
        service?.handoverTimeoutJob = null
        AirPushDeviceLink.setBackgroundSession(false)
        AirPushDeviceLink.close()
        service
    }
    // Rejected outside the lock once the link is closed, and a failure here does not stop the
    // service shutdown.
    runCatching { serviceToStop?.rejectPendingIncomingOffer(null, "permission_revoked") }
        .onFailure {
            Log.w(
                "AirPushConnService",
                "event=bluetooth_permission_release_failed resource=incoming error_type=" + it.javaClass.simpleName
            )
        }
    synchronized(AirPushConnectionService.authorityLock) {
        val service = serviceToStop
        // The stop happens only if the generation still owns the connection, the same service
        // instance is still active and it is not destroyed, so a replacement service is never
        // stopped.
        if (AirPushConnectionService.isOwnerGenerationCurrent(expectedGeneration) &&
            service != null &&
            AirPushConnectionService.activeService === service &&
            !service.isDestroyed
        ) {
            runCatching { ServiceCompat.stopForeground(service, Service.STOP_FOREGROUND_REMOVE) }
                .onFailure {
                    Log.w(
                        "AirPushConnService",
                        "event=bluetooth_permission_release_failed resource=foreground error_type=" + it.javaClass.simpleName
                    )
                }
            service.isForegroundStarted = false
            service.stopSelf()
        }
    }
    Log.i("AirPushConnService", "event=bluetooth_permission_released owner=$expectedGeneration")
}
