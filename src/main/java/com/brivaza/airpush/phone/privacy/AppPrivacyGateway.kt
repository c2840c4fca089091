/*
 * Keeps a privacy gate for each sensitive capability by combining live Android runtime-permission
 * checks with consent flags and recorded permission decisions, all stored in a private
 * SharedPreferences file. App-level flags for GPS sharing and the privacy summary live in a second
 * file. loadSettings builds every gate through loadGate. loadGate reads consent and gets the
 * system permission from live checks first and stored decisions second. The setters write with
 * apply, so later reads through the same preferences see the new values at once.
 */
package com.brivaza.airpush.phone.privacy

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.brivaza.airpush.core.model.AppSettings
import com.brivaza.airpush.core.model.PermissionDecision
import com.brivaza.airpush.core.model.PrivacyGateState
import com.brivaza.airpush.core.model.PrivacySettings
import com.brivaza.airpush.core.model.SensitiveCapability
import com.brivaza.airpush.domain.PrivacyGateway

class AppPrivacyGateway(context: Context) : PrivacyGateway {
    private val applicationContext = context.applicationContext
    private val permissionPreferences =
        applicationContext.getSharedPreferences(PERMISSION_PREFERENCES, Context.MODE_PRIVATE)
    private val appPreferences =
        applicationContext.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE)

    override fun loadSettings(): AppSettings {
        // The map is keyed by every enum entry, so the getValue calls below cannot throw.
        val gates = SensitiveCapability.entries.associateWith(::loadGate)
        return AppSettings(
            hasBackgroundConnectionConsent = gates.getValue(SensitiveCapability.BLUETOOTH_CONNECTION).hasFeatureConsent,
            isPreciseLocationSharingEnabled = appPreferences.getBoolean(KEY_GPS_ENABLED, false) &&
                gates.getValue(SensitiveCapability.PRECISE_LOCATION).canUseFeature,
            privacySettings = PrivacySettings(
                gates = gates,
                hasShownPrivacySummary = appPreferences.getBoolean(KEY_PRIVACY_SUMMARY_SHOWN, false),
            ),
        )
    }

    override fun setFeatureConsent(capability: SensitiveCapability, isGranted: Boolean) {
        permissionPreferences.edit().putBoolean(consentKey(capability), isGranted).apply()
    }

    override fun setSystemPermissionState(
        capability: SensitiveCapability,
        decision: PermissionDecision,
    ) {
        // Both keys are written in one edit so they change together. The permanently-denied flag
        // is true only for PERMANENTLY_DENIED, so recording any other decision clears it.
        permissionPreferences.edit()
            .putString(systemDecisionKey(capability), decision.name)
            .putBoolean(
                permanentlyDeniedKey(capability),
                decision == PermissionDecision.PERMANENTLY_DENIED,
            )
            .apply()
    }

    override fun markPrivacySummaryShown() {
        appPreferences.edit().putBoolean(KEY_PRIVACY_SUMMARY_SHOWN, true).apply()
    }

    private fun loadGate(capability: SensitiveCapability): PrivacyGateState {
        return PrivacyGateState(
            capability = capability,
            systemPermission = systemPermission(capability),
            hasFeatureConsent = permissionPreferences.getBoolean(consentKey(capability), false),
        )
    }

    private fun systemPermission(capability: SensitiveCapability): PermissionDecision {
        val permissions = requiredPermissions(capability)
        // The live check overrides anything stored. If the user later grants the permission in
        // system settings, a stored PERMANENTLY_DENIED is ignored. Capabilities with no required
        // permissions are always GRANTED.
        if (permissions.isEmpty() || permissions.all(::isPermissionGranted)) {
            return PermissionDecision.GRANTED
        }
        // This flag is checked before the stored decision name, so it wins even if that name holds
        // another value.
        if (permissionPreferences.getBoolean(permanentlyDeniedKey(capability), false)) {
            return PermissionDecision.PERMANENTLY_DENIED
        }
        // An unparseable stored name becomes null. A stored GRANTED is dropped because the live
        // check just failed. Both cases fall back to consent. For example, a stored GRANTED with
        // consent true yields DENIED, and with no consent yields UNKNOWN.
        return permissionPreferences.getString(systemDecisionKey(capability), null)
            ?.let { name -> runCatching { PermissionDecision.valueOf(name) }.getOrNull() }
            ?.takeIf { it != PermissionDecision.GRANTED }
            ?: if (permissionPreferences.getBoolean(consentKey(capability), false)) {
                PermissionDecision.DENIED
            } else {
                PermissionDecision.UNKNOWN
            }
    }

    private fun requiredPermissions(capability: SensitiveCapability): List<String> {
        return when (capability) {
            SensitiveCapability.BLUETOOTH_CONNECTION -> {
                // From Android 12 on, Bluetooth uses the nearby-device permissions; earlier
                // versions require fine location instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
                } else {
                    listOf(Manifest.permission.ACCESS_FINE_LOCATION)
                }
            }
            SensitiveCapability.WIFI_CONNECTION -> {
                // From Android 13 on, Wi-Fi uses NEARBY_WIFI_DEVICES; earlier versions fall back
                // to fine location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    listOf(Manifest.permission.NEARBY_WIFI_DEVICES)
                } else {
                    listOf(Manifest.permission.ACCESS_FINE_LOCATION)
                }
            }
            SensitiveCapability.PRECISE_LOCATION -> {
                // Both coarse and fine must be granted, because systemPermission requires all
                // entries.
                listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
            }
            // An empty list makes systemPermission return GRANTED, so these gates depend only on
            // feature consent.
            SensitiveCapability.STORAGE_ACCESS -> emptyList()
            SensitiveCapability.LOG_DOWNLOAD -> emptyList()
            SensitiveCapability.LOG_UPLOAD -> emptyList()
        }
    }

    private fun isPermissionGranted(permission: String): Boolean {
        return applicationContext.checkSelfPermission(permission) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * These keys are fixed strings; renaming one orphans the consent already stored under it.
     */
    private fun consentKey(capability: SensitiveCapability): String {
        return when (capability) {
            SensitiveCapability.BLUETOOTH_CONNECTION -> "consent_bluetooth"
            SensitiveCapability.WIFI_CONNECTION -> "consent_wifi"
            SensitiveCapability.PRECISE_LOCATION -> "consent_precise_location"
            SensitiveCapability.STORAGE_ACCESS -> "consent_storage"
            SensitiveCapability.LOG_DOWNLOAD -> "consent_log_download"
            SensitiveCapability.LOG_UPLOAD -> "consent_log_upload"
        }
    }

    private fun permanentlyDeniedKey(capability: SensitiveCapability): String {
        return when (capability) {
            SensitiveCapability.BLUETOOTH_CONNECTION -> "permanently_denied_bluetooth"
            SensitiveCapability.WIFI_CONNECTION -> "permanently_denied_wifi"
            SensitiveCapability.PRECISE_LOCATION -> "permanently_denied_precise_location"
            SensitiveCapability.STORAGE_ACCESS -> "permanently_denied_storage"
            SensitiveCapability.LOG_DOWNLOAD -> "permanently_denied_log_download"
            SensitiveCapability.LOG_UPLOAD -> "permanently_denied_log_upload"
        }
    }

    private fun systemDecisionKey(capability: SensitiveCapability): String {
        // The key is derived from the enum name, so WIFI_CONNECTION maps to
        // "system_decision_wifi_connection". Renaming an enum constant loses its stored decision.
        return "system_decision_${capability.name.lowercase()}"
    }

    private companion object {
        /**
         * Consent, permanent-denial and decision keys live in this file.
         */
        const val PERMISSION_PREFERENCES = "airpush_privacy_permissions"
        /**
         * The GPS and privacy-summary flags live in this separate file.
         */
        const val APP_PREFERENCES = "airpush_phone"
        const val KEY_GPS_ENABLED = "gps_enabled"
        const val KEY_PRIVACY_SUMMARY_SHOWN = "privacy_summary_shown"
    }
}
