/*
 * Keeps a cached snapshot of app settings and republishes it to observers after each change made
 * through the privacy gateway. Every public operation switches to the IO dispatcher and runs under
 * one mutex. Writes go to the gateway first, then the whole settings object is reloaded, so the
 * flow always mirrors what the gateway returns. The first snapshot is loaded eagerly when the
 * object is built.
 */
package com.brivaza.airpush.data

import android.util.Log
import com.brivaza.airpush.core.model.AppSettings
import com.brivaza.airpush.core.model.PrivacyGateState
import com.brivaza.airpush.core.model.SensitiveCapability
import com.brivaza.airpush.domain.PrivacyGateway
import com.brivaza.airpush.domain.PrivacyRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DefaultPrivacyRepository(
    private val privacyGateway: PrivacyGateway,
    private val ioDispatcher: CoroutineDispatcher,
) : PrivacyRepository {
    private val settingsMutex = Mutex()
    /**
     * This runs on the constructing thread, not on ioDispatcher, because it is a property
     * initializer.
     */
    private val mutableSettings = MutableStateFlow(privacyGateway.loadSettings())

    override val settings: StateFlow<AppSettings> = mutableSettings.asStateFlow()

    override suspend fun gate(capability: SensitiveCapability): PrivacyGateState = withContext(ioDispatcher) {
        settingsMutex.withLock {
            // Reloads from the gateway before reading, so the answer does not depend on the cached
            // flow value.
            refreshSettings()
            // Throws IllegalArgumentException if the loaded gates map has no entry for this
            // capability.
            requireNotNull(mutableSettings.value.privacySettings.gates[capability])
        }
    }

    override suspend fun setFeatureConsent(capability: SensitiveCapability, isGranted: Boolean): Unit = withContext(ioDispatcher) {
        settingsMutex.withLock {
            privacyGateway.setFeatureConsent(capability, isGranted)
            refreshSettings()
            Log.i(TAG, "event=privacy_feature_consent_updated capability=${capability.name} granted=$isGranted")
        }
    }

    override suspend fun setSystemPermissionState(capability: SensitiveCapability, state: PrivacyGateState): Unit = withContext(ioDispatcher) {
        // A mismatched state fails here, before the lock is taken, so nothing is written.
        require(state.capability == capability)
        settingsMutex.withLock {
            privacyGateway.setSystemPermissionState(capability, state.systemPermission)
            privacyGateway.setFeatureConsent(capability, state.hasFeatureConsent)
            // Refreshing once after both writes publishes a single snapshot with both changes
            // applied.
            refreshSettings()
            Log.i(
                TAG,
                "event=privacy_system_permission_updated capability=${capability.name} " +
                    "decision=${state.systemPermission.name}",
            )
        }
    }

    override suspend fun markPrivacySummaryShown(): Unit = withContext(ioDispatcher) {
        settingsMutex.withLock {
            privacyGateway.markPrivacySummaryShown()
            refreshSettings()
            Log.i(TAG, "event=privacy_summary_marked_shown")
        }
    }

    /**
     * Callers hold settingsMutex. StateFlow skips emitting when the reloaded settings equal the
     * current value.
     */
    private fun refreshSettings() {
        mutableSettings.value = privacyGateway.loadSettings()
    }

    private companion object {
        const val TAG = "AirPushPrivacyRepo"
    }
}
