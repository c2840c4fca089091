package com.brivaza.airpush.phone.ui

import android.content.Context
import com.brivaza.airpush.devicelink.AirPushConnectionService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Runs the service's BLUETOOTH_CONNECT revocation cleanup on IO, without being cancelled
 * together with the caller's scope.
 */
internal class BluetoothPermissionRevokedAction(
    private val context: Context?,
    private val bluetoothOwner: Long,
    private val hasLostBluetoothConnect: Boolean,
) {
    suspend fun perform() {
        withContext(NonCancellable + Dispatchers.IO) {
            // A null context throws NullPointerException inside the non-cancellable block, and the
            // exception reaches the caller of perform.
            AirPushConnectionService.onBluetoothPermissionRevoked(
                context!!,
                bluetoothOwner,
                hasLostBluetoothConnect,
            )
        }
    }
}
