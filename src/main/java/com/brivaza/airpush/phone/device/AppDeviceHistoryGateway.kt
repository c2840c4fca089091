/*
 * Stores previously connected devices as a JSON array string under one key of a
 * SecurePreferenceStore and maps entries to and from DeviceRecord. Both loadHistory and
 * saveHistory are synchronized and wrap their work in runCatching, so store errors and failed
 * commits come back as a failed Result. Each call re-resolves display names through the pairing
 * lookup, using a cache keyed by uppercased address that lives only for that call. A bonded
 * device's non-blank current name wins, an unpaired device loses its name, and an unavailable
 * lookup keeps the stored name. Saving an empty list wipes the history along with the car and
 * hotspot keys.
 */
package com.brivaza.airpush.phone.device

import android.content.Context
import android.util.Log
import com.brivaza.airpush.core.model.ConnectionState
import com.brivaza.airpush.core.model.DeviceRecord
import com.brivaza.airpush.core.model.LinkTransport
import com.brivaza.airpush.devicelink.AirPushConnectionService
import com.brivaza.airpush.devicelink.AirPushDeviceLink
import com.brivaza.airpush.domain.DeviceHistoryGateway
import com.brivaza.airpush.domain.DevicePairingNameResult
import com.brivaza.airpush.phone.settings.SecurePreferenceStore
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Adapts the secure device-history store to the domain gateway contract. */
internal class AppDeviceHistoryGateway(context: Context) : DeviceHistoryGateway {
    private val applicationContext = context.applicationContext
    /**
     * The five sensitive keys are the same five that an empty saveHistory removes.
     */
    private val secureStore = SecurePreferenceStore(
        context = context.applicationContext,
        legacyPreferenceName = PREFERENCE_NAME,
        sensitiveKeys = setOf(KEY_DEVICE_HISTORY, KEY_CAR_MAC, KEY_CAR_NAME, KEY_HOTSPOT_SSID, KEY_HOTSPOT_PASS),
        onReset = { Log.w(TAG, "event=device_history_secure_store_reset") },
    )

    override fun pairedDeviceName(address: String) = AirPushDeviceLink.pairedDeviceName(applicationContext, address)

    override fun pairedClassicDevices() = AirPushDeviceLink.pairedClassicDevices(applicationContext)

    @Synchronized
    override fun loadHistory(): Result<List<DeviceRecord>> = runCatching {
        // A missing key reads as an empty array. A read failure from getStringOrThrow or malformed
        // JSON becomes a failed Result.
        val array = JSONArray(secureStore.getStringOrThrow(KEY_DEVICE_HISTORY, null) ?: "[]")
        var changed = false
        val namesByAddress = mutableMapOf<String, DevicePairingNameResult>()
        buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val historyRecord = item.toHistoryRecord() ?: continue
                val resolved = resolveStoredName(
                    address = historyRecord.address,
                    previousName = historyRecord.displayName,
                    pairingResults = namesByAddress,
                )
                // Suppose an entry stored "Car" and the device is now unpaired. The resolved name
                // is "", so the "name" key is removed and changed marks the array for rewriting.
                if (item.optString("name") != resolved) {
                    changed = true
                    if (resolved.isEmpty()) item.remove("name") else item.put("name", resolved)
                }
                add(historyRecord.copy(displayName = resolved))
            }
        }.also {
            // The array is written back only when a name changed. A failed commit turns the whole
            // load into a failure even though the records were built.
            if (changed && !secureStore.edit().putString(KEY_DEVICE_HISTORY, array.toString()).commit()) {
                throw IllegalStateException("device_history_name_cleanup_failed")
            }
        }
    }

    @Synchronized
    override fun saveHistory(records: List<DeviceRecord>): Result<List<DeviceRecord>> = runCatching {
        if (records.isEmpty()) {
            // The connection service's restore target is cleared only while the link is
            // Disconnected. If that clearing fails, no keys are removed.
            if (
                AirPushDeviceLink.connectionState.value == ConnectionState.Disconnected &&
                !AirPushConnectionService.clearDisconnectedRestoreTarget(applicationContext)
            ) {
                throw IllegalStateException("device_history_restore_clear_failed")
            }
            if (!secureStore.removeKeysStrict(setOf(KEY_DEVICE_HISTORY, KEY_CAR_MAC, KEY_CAR_NAME, KEY_HOTSPOT_SSID, KEY_HOTSPOT_PASS))) {
                throw IllegalStateException("device_history_clear_failed")
            }
            // The early return from runCatching makes the empty case succeed with an empty list
            // and skip the write below.
            return@runCatching emptyList()
        }
        // Stored records keyed by transport, address and device id supply fallback names.
        val persisted = if (records.isEmpty()) emptyMap() else {
            val existing = JSONArray(secureStore.getStringOrThrow(KEY_DEVICE_HISTORY, null) ?: "[]")
            buildMap {
                for (index in 0 until existing.length()) {
                    val item = existing.optJSONObject(index) ?: continue
                    val historyRecord = item.toHistoryRecord() ?: continue
                    // Addresses are uppercased so that case differences still match. When the same
                    // key appears twice, the later entry replaces the earlier one.
                    put(Triple(historyRecord.transport, historyRecord.address.uppercase(Locale.ROOT), historyRecord.deviceId), historyRecord)
                }
            }
        }
        val namesByAddress = mutableMapOf<String, DevicePairingNameResult>()
        // A record with no stored match passes a null previous name, so an Unavailable lookup
        // resolves it to "".
        val preservingNames = records.map { record ->
            record.copy(displayName = resolveStoredName(
                address = record.address,
                previousName = persisted[Triple(record.transport, record.address.uppercase(Locale.ROOT), record.deviceId)]?.displayName,
                pairingResults = namesByAddress,
            ))
        }
        val array = JSONArray().apply {
            preservingNames.forEach { record ->
                put(
                    JSONObject()
                        .put("name", record.displayName.ifEmpty { null })
                        .put("mac", record.address)
                        .put("transport", record.transport.name)
                        .put("ts", record.lastConnectedAtMillis)
                        .put("deviceId", record.deviceId ?: JSONObject.NULL),
                )
            }
        }
        if (!secureStore.edit().putString(KEY_DEVICE_HISTORY, array.toString()).commit()) {
            throw IllegalStateException("device_history_write_failed")
        }
        preservingNames
    }

    private fun resolveStoredName(
        address: String,
        previousName: String?,
        pairingResults: MutableMap<String, DevicePairingNameResult>,
    ): String =
        when (
            val paired = pairingResults.getOrPut(address.uppercase(Locale.ROOT)) {
                pairedDeviceName(address)
            }
        ) {
            is DevicePairingNameResult.Bonded -> paired.name?.takeIf { it.isNotBlank() } ?: previousName.orEmpty()
            DevicePairingNameResult.Unpaired -> ""
            DevicePairingNameResult.Unavailable -> previousName.orEmpty()
        }

    private fun JSONObject.toHistoryRecord(): DeviceRecord? {
        val macValue = optString("mac")
        // Entries without a usable "mac" are dropped silently during both load and save.
        if (macValue.isBlank()) return null
        return DeviceRecord(
            address = macValue,
            displayName = if (isNull("name")) "" else optString("name"),
            transport = optString("transport").toTransport(),
            lastConnectedAtMillis = optLong("ts"),
            deviceId = if (isNull("deviceId")) null else optString("deviceId").takeIf { it.isNotBlank() && it != "car-unknown" },
        )
    }

    private fun String.toTransport(): LinkTransport =
        when (this) {
            "bt", "BLUETOOTH_CLASSIC" -> LinkTransport.BLUETOOTH_CLASSIC
            else -> LinkTransport.BLUETOOTH_LOW_ENERGY
        }

    private companion object {
        /**
         * This name is passed to the store as its legacy preference name.
         */
        const val PREFERENCE_NAME = "airpush_phone"
        const val KEY_DEVICE_HISTORY = "device_history"
        const val KEY_CAR_MAC = "car_bt_mac"
        const val KEY_CAR_NAME = "car_bt_name"
        const val KEY_HOTSPOT_SSID = "hotspot_ssid"
        const val KEY_HOTSPOT_PASS = "hotspot_pass"
        const val TAG = "AirPushDeviceHistory"
    }
}
