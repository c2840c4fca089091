/*
 * Wraps one private SharedPreferences file with typed getters and setters that save asynchronously
 * through apply. It also stores cloud-relay and vehicle-map consent flags, which are carried over
 * from older key names the first time they are read.
 */
package com.brivaza.airpush.phone.settings

import android.content.Context
import android.content.SharedPreferences

class SettingsRepository(
    context: Context,
    private val preferenceName: String = PREF_NAME,
) {
    private val preferences = context.applicationContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)

    fun getInt(key: String, default: Int = 0): Int = preferences.getInt(key, default)

    fun putInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    fun getBoolean(key: String, default: Boolean = false): Boolean = preferences.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    fun getString(key: String, default: String? = null): String? = preferences.getString(key, default)

    fun putString(key: String, value: String?) {
        preferences.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }

    /**
     * Every change made in the block is saved together by a single apply.
     */
    fun edit(block: SharedPreferences.Editor.() -> Unit) {
        preferences.edit().apply(block).apply()
    }

    fun hasCloudConsent(): Boolean {
        // Once the new key exists its value wins, even if it is false. Otherwise a legacy true is
        // copied to the new key and returned.
        if (preferences.contains(KEY_CLOUD_CONSENT)) return getBoolean(KEY_CLOUD_CONSENT)
        val legacyValue = preferences.getBoolean(KEY_CLOUD_CONSENT_LEGACY, false)
        // A legacy false is not copied, so every call repeats this fallback until setCloudConsent
        // writes the new key.
        if (legacyValue) putBoolean(KEY_CLOUD_CONSENT, true)
        return legacyValue
    }

    fun setCloudConsent(value: Boolean = true) = putBoolean(KEY_CLOUD_CONSENT, value)

    fun hasMapConsent(): Boolean {
        // Same migration rule as cloud consent, using the map consent keys.
        if (preferences.contains(KEY_MAP_CONSENT)) return getBoolean(KEY_MAP_CONSENT)
        val legacyValue = preferences.getBoolean(KEY_MAP_CONSENT_LEGACY, false)
        if (legacyValue) putBoolean(KEY_MAP_CONSENT, true)
        return legacyValue
    }

    fun setMapConsent(value: Boolean = true) = putBoolean(KEY_MAP_CONSENT, value)

    companion object {
        const val PREF_NAME = "airpush_phone"
        const val KEY_TOUCHPAD_MODE = "touchpad_mode"
        const val KEY_GPS_ENABLED = "gps_enabled"
        const val KEY_CLOUD_CONSENT = "cloud_relay_consent"
        private const val KEY_CLOUD_CONSENT_LEGACY = "cloud_consent"
        const val KEY_MAP_CONSENT = "vehicle_map_consent"
        private const val KEY_MAP_CONSENT_LEGACY = "map_consent"
        const val KEY_HOTSPOT_PASSWORD_MIGRATION_DONE = "hotspot_password_migration_done"
        const val KEY_PRIVACY_MIGRATION_DONE = "privacy_migration_done"
    }
}
