/*
 * Connects to a user-requested Bluetooth target and reports the outcome as a Result instead of
 * throwing for ordinary failures. If the same device is already linked it returns at once.
 * Otherwise it checks permissions and consent, gets a connect generation from
 * AirPushConnectionService, and under the repository's connection mutex releases the current link,
 * resolves a classic fallback address for BLE targets and hands the final target to
 * AirPushDeviceLink. The generation is rechecked between these steps, and any attempt that is no
 * longer current stops with connection_cancelled.
 */
package com.brivaza.airpush.devicelink

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.brivaza.airpush.core.model.ConnectionState
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.LinkTransport
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal class DeviceLinkConnectBluetoothCoroutine(
    private val target: DeviceTarget?,
    private val repository: DeviceLinkConnectionRepository
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<Unit> {
        // A null target or a blank address fails with bluetooth_target_required before any
        // permission or service call.
        val requested = target
            ?.takeIf { it.address.isNotBlank() }
            ?: return Result.failure(IllegalArgumentException("bluetooth_target_required"))
        val connected = repository.connectionState.value as? ConnectionState.Connected
        // A request matches the existing link when the addresses are equal ignoring case ("aa:bb"
        // matches "AA:BB"), the transports agree and, if the request carries a deviceId, that
        // deviceId matches too. A request without a deviceId matches any device at that address.
        // Both the repository state and AirPushDeviceLink must report connected.
        if (connected != null
            && AirPushDeviceLink.isConnected()
            && connected.target.address.equals(requested.address, ignoreCase = true)
            && connected.target.transport == requested.transport
            && (requested.deviceId == null || requested.deviceId == connected.target.deviceId)
        ) {
            // Below Android 12 (API S) there is no runtime BLUETOOTH_CONNECT permission, so the
            // check passes. From API S on, the existing link counts as success only while that
            // permission is granted.
            val hasConnectPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                repository.applicationContext.checkSelfPermission(
                    Manifest.permission.BLUETOOTH_CONNECT
                ) == PackageManager.PERMISSION_GRANTED
            return if (hasConnectPermission) {
                Result.success(Unit)
            } else {
                Result.failure(SecurityException("bluetooth_permission_denied"))
            }
        }
        // This full check applies only to new connections, so a denial returns before the service
        // learns of any connect attempt.
        if (!repository.hasBluetoothPermissions(requested)
            || !repository.hasBackgroundConnectionConsent()
        ) {
            return Result.failure(SecurityException("bluetooth_permission_denied"))
        }
        val generation = try {
            // The returned generation identifies this attempt in every later currency check and
            // release.
            AirPushConnectionService.beginUserConnect(repository.applicationContext, requested)
        } catch (error: CancellationException) {
            // Coroutine cancellation is rethrown so it propagates to the caller rather than being
            // turned into a Result failure.
            throw error
        } catch (error: Exception) {
            Log.w(
                "AirPushConnectionRepo",
                "event=connection_authorization_failed operation=begin error_type=" +
                    error::class.java.simpleName
            )
            return Result.failure(error)
        }
        return try {
            // This is the same mutex that DeviceLinkReleaseCoroutine takes, so a release and a
            // connect never interleave.
            repository.connectionChangeMutex.withLock {
                // This check runs before the release, so a stale attempt never tears down the
                // current link.
                if (!AirPushConnectionService.isConnectGenerationCurrent(generation)) {
                    throw IllegalStateException("connection_cancelled")
                }
                repository.releaseCurrentConnection(generation)
                if (!AirPushConnectionService.isConnectGenerationCurrent(generation)) {
                    throw IllegalStateException("connection_cancelled")
                }
                // For a BLE target, look up the classic Bluetooth address recorded for the same device.
                val resolvedAddress = if (
                    requested.deviceId != null &&
                    requested.transport == LinkTransport.BLUETOOTH_LOW_ENERGY
                ) {
                    // A failed history read is logged and treated as an empty list, so the connect
                    // goes ahead without a fallback address.
                    repository.deviceHistoryGateway.loadHistory()
                        .onFailure { error ->
                            Log.w(
                                "AirPushConnectionRepo",
                                "event=connection_history_read_failed error_type=" +
                                    error::class.java.simpleName
                            )
                        }
                        .getOrElse { emptyList() }
                        .firstOrNull {
                            // The first classic entry with the same deviceId wins; if there is
                            // none, the address stays null.
                            it.deviceId == requested.deviceId &&
                                it.transport == LinkTransport.BLUETOOTH_CLASSIC
                        }?.address
                } else {
                    null
                }
                if (!AirPushConnectionService.isConnectGenerationCurrent(generation)) {
                    throw IllegalStateException("connection_cancelled")
                }
                // For classic targets, or targets without a deviceId, classicFallbackAddress is
                // set to null.
                val finalTarget = requested.copy(classicFallbackAddress = resolvedAddress)
                // Permissions and consent are checked again here because they may have changed
                // while this coroutine waited for the mutex.
                if (!repository.hasBluetoothPermissions(requested)
                    || !repository.hasBackgroundConnectionConsent()
                ) {
                    throw IllegalStateException("bluetooth_permission_denied")
                }
                // If the service refuses to record the target for this generation, the attempt is
                // treated as cancelled.
                if (!AirPushConnectionService.updateSelectedTarget(generation, finalTarget)) {
                    throw IllegalStateException("connection_cancelled")
                }
                AirPushDeviceLink.connect(
                    context = repository.applicationContext,
                    target = finalTarget
                )
            }
            // Success means only that connect returned without throwing, not that the link is
            // established.
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Only the generation and the exception type are logged, not the target or the
            // message.
            Log.w(
                "AirPushConnectionRepo",
                "event=connection_start_failed generation=" + generation + " error_type=" +
                    error::class.java.simpleName
            )
            Result.failure(error)
        }
    }
}
