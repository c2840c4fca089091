/*
 * Queues runtime permission prompts so that only one is in flight at a time, and tracks one
 * system-enable launch per purpose. It records consent, permanent-denial, manual-restart and
 * last-observed grant flags in SharedPreferences, and reports changes through the status, gate and
 * settings callbacks. A caller enqueues work with request or requestSystemEnable, and the activity
 * routes results back through onRequestPermissionsResult or onSystemEnableResult, which use
 * separate request-code ranges. restoreState should run before any results are redelivered after
 * recreation, saveState runs when the activity saves its state, and close cancels everything left.
 * The self-revocation stage lives in the companion object, so every instance in the process shares
 * it, and a stage other than IDLE blocks new requests.
 */
package com.brivaza.airpush.phone.host

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.brivaza.airpush.core.model.PermissionDecision
import com.brivaza.airpush.core.model.SensitiveCapability
import com.brivaza.airpush.phone.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.ArrayDeque

/**
 * Every callback passed to request or requestSystemEnable gets at most one outcome. Duplicate
 * calls and restored placeholders get none.
 */
class PrivacyPermissionCoordinator(
    private val activity: Activity,
    private val onStatus: (String) -> Unit,
    private val onGateChanged: (SensitiveCapability, PermissionDecision, Boolean) -> Unit,
    private val onOpenSettings: (Purpose) -> Unit,
) {
    /**
     * The ordinals are written into the saved-state Bundle, so reordering the entries changes how
     * a restored state is read. The lowercase names form the preference keys.
     */
    enum class Purpose { BLUETOOTH, WIFI, PRECISE_LOCATION, STORAGE, NOTIFICATIONS }
    enum class SelfRevocationStage { IDLE, SCHEDULING, ACCEPTED }

    /**
     * BUSY means the queue is full or a request-code range is used up. CANCELLED covers close,
     * cancel, launch failures and interrupted prompts.
     */
    enum class Outcome { GRANTED, DENIED, CANCELLED, BUSY }

    private val preferences = activity.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE)

    /**
     * onResult is cleared by complete, which is how a request is marked as already answered.
     * Placeholders built by restoreState start with a null onResult and an empty requestId.
     */
    private class PermissionRequest(
        val requestId: String,
        val purpose: Purpose,
        var onResult: ((Outcome) -> Unit)?,
    ) {
        var nativeRequestCode: Int? = null
        var requestedPermissions: Set<String> = emptySet()
        var isCancelled = false
    }

    /**
     * Holds the requests still waiting in FIFO order. The request being shown is held in
     * activeRequest instead.
     */
    private val requests = ArrayDeque<PermissionRequest>()
    /**
     * Holds at most one launch per purpose. A cancelled entry stays here until its result arrives
     * or close runs.
     */
    private val systemEnableRequests = HashMap<Purpose, PermissionRequest>()
    private var activeRequest: PermissionRequest? = null
    /**
     * Codes only go up. Once the counter passes SYSTEM_REQUEST_CODE_END, every later
     * requestSystemEnable returns BUSY for the rest of the instance's life, including restored
     * state.
     */
    private var nextSystemRequestCode = SYSTEM_REQUEST_CODE_START
    /**
     * Codes only go up. Once the counter passes NATIVE_REQUEST_CODE_END, drainRequests answers
     * BUSY instead of prompting.
     */
    private var nextNativeRequestCode = NATIVE_REQUEST_CODE_START
    /**
     * Guards against re-entry. A callback run by complete inside the loop may call request, whose
     * drainRequests returns at once, and the outer loop then picks up the new entry.
     */
    private var isDraining = false
    private var isClosed = false

    /**
     * Backed by the companion-level flow, so every coordinator sees the same stage.
     */
    val selfRevocationStage: StateFlow<SelfRevocationStage> = mutableSelfRevocationStage.asStateFlow()

    fun request(purpose: Purpose, requestId: String, onResult: (Outcome) -> Unit) {
        // While closed, the caller still gets CANCELLED but no status message is shown.
        if (isClosed || hasPendingSelfRevocation()) {
            if (!isClosed) onStatus(activity.getString(R.string.privacy_revoke_permissions_failed))
            deliver(onResult, Outcome.CANCELLED, purpose)
            return
        }
        // A repeat of the same purpose and requestId is dropped, and its callback is never
        // invoked.
        if (activeRequest?.purpose == purpose && activeRequest?.requestId == requestId) return
        if (requests.any { it.purpose == purpose && it.requestId == requestId }) return
        // The cap counts the active request as well. For example, 7 queued plus 1 active is 8, so
        // the ninth call gets BUSY.
        if (requests.size + (if (activeRequest == null) 0 else 1) >= MAX_PENDING_REQUESTS) {
            onStatus(activity.getString(R.string.privacy_permission_busy))
            deliver(onResult, Outcome.BUSY, purpose)
            return
        }
        // The permanent-denial flag is checked only when something is actually missing, because a
        // later manual grant in Settings makes the flag stale.
        val missingBeforeRequest = requiredPermissions(purpose)
            .filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // The gate is reported first, then the caller gets DENIED, and only then is Settings
        // opened.
        if (missingBeforeRequest.isNotEmpty() &&
            preferences.getBoolean(permanentlyDeniedKey(purpose), false)
        ) {
            // Permanently denied: send the user to Settings instead of the system prompt.
            capability(purpose)?.let { onGateChanged(it, PermissionDecision.PERMANENTLY_DENIED, false) }
            deliver(onResult, Outcome.DENIED, purpose)
            onOpenSettings(purpose)
            return
        }
        requests.addLast(PermissionRequest(requestId, purpose, onResult))
        drainRequests()
    }

    fun requestSystemEnable(
        purpose: Purpose,
        requestId: String,
        launch: (Int) -> Unit,
        onResult: (Outcome) -> Unit,
    ) {
        if (isClosed || hasPendingSelfRevocation()) {
            if (!isClosed) onStatus(activity.getString(R.string.privacy_revoke_permissions_failed))
            deliver(onResult, Outcome.CANCELLED, purpose)
            return
        }
        // A matching requestId is treated as a repeat and ignored. Any other pending entry for the
        // purpose makes the new call BUSY.
        val existing = systemEnableRequests[purpose]
        if (existing?.requestId == requestId) return
        if (existing != null || nextSystemRequestCode > SYSTEM_REQUEST_CODE_END) {
            onStatus(activity.getString(R.string.privacy_permission_busy))
            deliver(onResult, Outcome.BUSY, purpose)
            return
        }
        val request = PermissionRequest(requestId, purpose, onResult)
        // The entry is stored before launch is called, so a result that arrives synchronously
        // still finds it.
        request.nativeRequestCode = nextSystemRequestCode++
        systemEnableRequests[purpose] = request
        try {
            launch(request.nativeRequestCode!!)
        } catch (error: RuntimeException) {
            systemEnableRequests.remove(purpose)
            Log.w(TAG, "event=system_enable_failed purpose=$purpose error=${error.javaClass.simpleName}")
            complete(request, Outcome.CANCELLED)
        }
    }

    /**
     * Only live requests match here. Cancelled entries and restored placeholders return null.
     */
    fun systemEnablePurpose(requestCode: Int): Purpose? =
        systemEnableRequests.values
            .firstOrNull { it.nativeRequestCode == requestCode && !it.isCancelled && it.onResult != null }
            ?.purpose

    /**
     * Returns false only for codes outside the system range, so the caller can route them
     * elsewhere. An in-range code is always consumed, even when it is stale.
     */
    fun onSystemEnableResult(requestCode: Int, outcome: Outcome): Boolean {
        if (requestCode !in SYSTEM_REQUEST_CODE_START..SYSTEM_REQUEST_CODE_END) return false
        val request = systemEnableRequests.values.firstOrNull { it.nativeRequestCode == requestCode }
            ?: run {
                Log.i(TAG, "event=system_enable_result_ignored reason=request_changed code=$requestCode")
                return true
            }
        // Removing the entry frees the purpose. For a cancelled entry or placeholder, complete
        // finds no callback and does nothing.
        systemEnableRequests.remove(request.purpose)
        complete(request, outcome)
        return true
    }

    /**
     * Returns false for request codes outside the native permission range.
     */
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ): Boolean {
        if (requestCode !in NATIVE_REQUEST_CODE_START..NATIVE_REQUEST_CODE_END) return false
        // A result can only belong to the active request. Any other code in the native range is
        // logged and consumed.
        val request = activeRequest?.takeIf { it.nativeRequestCode == requestCode }
        if (request == null) {
            Log.i(TAG, "event=permission_result_ignored reason=request_changed code=$requestCode")
            return true
        }
        // A cancelled request or restored placeholder only frees the slot so the queue can move
        // on, with no outcome and no preference writes.
        if (request.isCancelled || request.onResult == null) {
            activeRequest = null
            drainRequests()
            return true
        }
        // When the returned permissions differ from what was asked for, the result is dropped and
        // activeRequest stays set.
        if (permissions.isNotEmpty() && permissions.toSet() != request.requestedPermissions) {
            Log.w(TAG, "event=permission_result_ignored reason=permissions_changed code=$requestCode")
            return true
        }
        activeRequest = null
        // An empty grant array is treated as an interrupted prompt. It yields CANCELLED and leaves
        // the preferences unchanged.
        val outcome = if (grantResults.isEmpty()) {
            Outcome.CANCELLED
        } else {
            // The outcome comes from re-checking the required permissions, not from grantResults.
            // A coarse permission added to the prompt therefore does not change whether
            // PRECISE_LOCATION counts as granted.
            val missing = requiredPermissions(request.purpose)
                .filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
            if (missing.isEmpty()) {
                recordGranted(request.purpose)
                Outcome.GRANTED
            } else {
                // The denial is permanent when no missing permission calls for a rationale. For
                // example, after the user picks "don't ask again",
                // shouldShowRequestPermissionRationale returns false for it, so permanent becomes
                // true.
                val permanent = missing.none { activity.shouldShowRequestPermissionRationale(it) }
                preferences.edit()
                    .apply {
                        // Only purposes with a capability keep a consent key, which excludes
                        // NOTIFICATIONS.
                        if (capability(request.purpose) != null) {
                            putBoolean(consentKey(request.purpose), false)
                        }
                    }
                    .putBoolean(permanentlyDeniedKey(request.purpose), permanent)
                    .apply()
                capability(request.purpose)?.let {
                    onGateChanged(
                        it,
                        if (permanent) {
                            PermissionDecision.PERMANENTLY_DENIED
                        } else {
                            PermissionDecision.DENIED
                        },
                        false,
                    )
                }
                onStatus(activity.getString(deniedStatus(request.purpose)))
                Outcome.DENIED
            }
        }
        // The caller hears the outcome before the next queued prompt starts.
        complete(request, outcome)
        drainRequests()
        return true
    }

    /**
     * A cancelled request stays as activeRequest or in systemEnableRequests, so its late result is
     * still consumed and no new prompt starts before that result arrives.
     */
    fun cancel(purpose: Purpose, requestId: String) {
        systemEnableRequests[purpose]?.takeIf { it.requestId == requestId }?.let {
            it.isCancelled = true
            complete(it, Outcome.CANCELLED)
        }
        activeRequest?.takeIf { it.purpose == purpose && it.requestId == requestId }?.let {
            it.isCancelled = true
            complete(it, Outcome.CANCELLED)
        }
        // The matches are copied before removal so their callbacks run only after the queue is
        // consistent.
        val cancelled = requests.filter { it.purpose == purpose && it.requestId == requestId }
        requests.removeAll(cancelled.toSet())
        cancelled.forEach { complete(it, Outcome.CANCELLED) }
        drainRequests()
    }

    fun restoreState(savedState: Bundle?) {
        savedState ?: return
        // Each counter is clamped to one past its range end. A corrupt or exhausted value then
        // means BUSY instead of an out-of-range code.
        nextNativeRequestCode = savedState.getInt(STATE_NEXT_CODE, NATIVE_REQUEST_CODE_START)
            .coerceIn(NATIVE_REQUEST_CODE_START, NATIVE_REQUEST_CODE_END + 1)
        nextSystemRequestCode = savedState.getInt(STATE_NEXT_SYSTEM_CODE, SYSTEM_REQUEST_CODE_START)
            .coerceIn(SYSTEM_REQUEST_CODE_START, SYSTEM_REQUEST_CODE_END + 1)
        // Only these two purposes have system-enable codes restored.
        listOf(Purpose.BLUETOOTH, Purpose.PRECISE_LOCATION).forEach { purpose ->
            val code = savedState.getInt("$STATE_SYSTEM_CODE_PREFIX${purpose.ordinal}", -1)
            if (code in SYSTEM_REQUEST_CODE_START..SYSTEM_REQUEST_CODE_END) {
                // Each restored entry is a cancelled placeholder whose only job is to absorb the
                // late result for the saved code.
                systemEnableRequests[purpose] = PermissionRequest("", purpose, null).apply {
                    nativeRequestCode = code
                    isCancelled = true
                }
            }
        }
        val activeCode = savedState.getInt(STATE_ACTIVE_CODE, -1)
        val activePurpose = savedState.getInt(STATE_ACTIVE_PURPOSE, -1)
        if (activeCode in NATIVE_REQUEST_CODE_START..NATIVE_REQUEST_CODE_END &&
            activePurpose in Purpose.entries.indices
        ) {
            // The purpose comes back from its saved ordinal. Only the in-flight code is kept, so
            // its result just frees the slot.
            activeRequest = PermissionRequest("", Purpose.entries[activePurpose], null).apply {
                nativeRequestCode = activeCode
                isCancelled = true
            }
        }
    }

    /**
     * Callbacks and the pending queue are not saved, so after recreation the callers have to
     * request again.
     */
    fun saveState(outState: Bundle) {
        outState.putInt(STATE_NEXT_CODE, nextNativeRequestCode)
        outState.putInt(STATE_NEXT_SYSTEM_CODE, nextSystemRequestCode)
        systemEnableRequests.values.forEach { request ->
            request.nativeRequestCode?.let {
                outState.putInt("$STATE_SYSTEM_CODE_PREFIX${request.purpose.ordinal}", it)
            }
        }
        activeRequest?.let { request ->
            request.nativeRequestCode?.let {
                outState.putInt(STATE_ACTIVE_CODE, it)
                outState.putInt(STATE_ACTIVE_PURPOSE, request.purpose.ordinal)
            }
        }
    }

    /**
     * Safe to call more than once. After closing, request and requestSystemEnable answer CANCELLED
     * and drainRequests does nothing.
     */
    fun close() {
        if (isClosed) return
        isClosed = true
        // The collections are not emptied, so hasPendingSystemInteraction can still return true
        // after close.
        systemEnableRequests.values.forEach { request ->
            request.isCancelled = true
            complete(request, Outcome.CANCELLED)
        }
        activeRequest?.let { request ->
            request.isCancelled = true
            complete(request, Outcome.CANCELLED)
        }
        val cancelled = requests.toList()
        requests.clear()
        cancelled.forEach { complete(it, Outcome.CANCELLED) }
    }

    /**
     * The loop stops as soon as a prompt is launched, because activeRequest is then set. Requests
     * settled without a prompt are completed and the next one is taken.
     */
    private fun drainRequests() {
        if (isDraining || isClosed) return
        isDraining = true
        try {
            while (activeRequest == null && requests.isNotEmpty()) {
                val request = requests.removeFirst()
                val missing = requiredPermissions(request.purpose)
                    .filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
                // Purposes with nothing missing, such as STORAGE, are answered GRANTED without a
                // prompt.
                if (missing.isEmpty()) {
                    recordGranted(request.purpose)
                    complete(request, Outcome.GRANTED)
                    continue
                }
                // This repeats the check from request, because a prompt for the same purpose may
                // have set the flag while this request was waiting.
                if (preferences.getBoolean(permanentlyDeniedKey(request.purpose), false)) {
                    capability(request.purpose)?.let {
                        onGateChanged(it, PermissionDecision.PERMANENTLY_DENIED, false)
                    }
                    complete(request, Outcome.DENIED)
                    continue
                }
                if (nextNativeRequestCode > NATIVE_REQUEST_CODE_END) {
                    onStatus(activity.getString(R.string.privacy_permission_busy))
                    complete(request, Outcome.BUSY)
                    continue
                }
                // For example, BLUETOOTH below Android 12 misses [FINE], but on Android 12 and
                // later a missing [FINE] becomes [FINE, COARSE].
                val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    missing.contains(Manifest.permission.ACCESS_FINE_LOCATION)
                ) {
                    // On Android 12+ coarse location is requested together with fine.
                    (missing + Manifest.permission.ACCESS_COARSE_LOCATION).distinct()
                } else {
                    missing
                }
                request.nativeRequestCode = nextNativeRequestCode++
                request.requestedPermissions = permissions.toSet()
                activeRequest = request
                try {
                    activity.requestPermissions(permissions.toTypedArray(), request.nativeRequestCode!!)
                } catch (error: RuntimeException) {
                    activeRequest = null
                    Log.w(TAG, "event=permission_request_failed purpose=${request.purpose} error=${error.javaClass.simpleName}")
                    complete(request, Outcome.CANCELLED)
                }
            }
        } finally {
            isDraining = false
        }
    }

    /**
     * Writes consent (when the purpose has a capability), clears the permanent-denial and
     * manual-restart flags, and marks each required permission as observed granted, all in one
     * edit. Then the gate is opened.
     */
    private fun recordGranted(purpose: Purpose) {
        preferences.edit()
            .apply {
                if (capability(purpose) != null) putBoolean(consentKey(purpose), true)
            }
            .putBoolean(permanentlyDeniedKey(purpose), false)
            .putBoolean(manualRestartKey(purpose), false)
            .apply {
                requiredPermissions(purpose).forEach {
                    putBoolean(observedPermissionKey(it), true)
                }
            }
            .apply()
        capability(purpose)?.let { onGateChanged(it, PermissionDecision.GRANTED, true) }
    }

    /**
     * The callback is cleared before it runs, so a re-entrant complete on the same request
     * delivers nothing more.
     */
    private fun complete(request: PermissionRequest, outcome: Outcome) {
        val callback = request.onResult
        request.onResult = null
        callback?.let { deliver(it, outcome, request.purpose) }
    }

    /**
     * A throwing callback is logged and swallowed, so queue processing and other callers go on.
     */
    private fun deliver(callback: (Outcome) -> Unit, outcome: Outcome, purpose: Purpose) {
        try {
            callback(outcome)
        } catch (error: RuntimeException) {
            Log.w(TAG, "event=permission_callback_failed purpose=$purpose error=${error.javaClass.simpleName}")
        }
    }

    /**
     * Also counts cancelled entries and placeholders still waiting for their results.
     */
    fun hasPendingSystemInteraction(): Boolean =
        activeRequest != null || systemEnableRequests.isNotEmpty()

    fun hasPendingSelfRevocation(): Boolean =
        mutableSelfRevocationStage.value != SelfRevocationStage.IDLE

    fun hasAcceptedSelfRevocation(): Boolean =
        mutableSelfRevocationStage.value == SelfRevocationStage.ACCEPTED

    /**
     * True only when a permission is missing and the stored flag is set, so a grant made later in
     * Settings overrides the flag.
     */
    fun hasPermanentlyDeniedPermissions(purpose: Purpose): Boolean =
        requiredPermissions(purpose).any {
            activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        } && preferences.getBoolean(permanentlyDeniedKey(purpose), false)

    /**
     * Returns the permissions revoked since they were last observed. A permission
     * that was never observed counts as previously granted only when a feature
     * using it has consent.
     */
    fun refreshSystemPermissions(): Set<String> {
        // Keeps insertion order, so callers see the revoked permissions in the order of the
        // purposes.
        val revokedPermissions = linkedSetOf<String>()
        val watchedPermissions = Purpose.entries.flatMap { purpose ->
            requiredPermissions(purpose).asIterable()
        }.toSet()
        preferences.edit().apply {
            watchedPermissions.forEach { permission ->
                val granted = activity.checkSelfPermission(permission) ==
                    PackageManager.PERMISSION_GRANTED
                // A permission that is denied while a live prompt asks for it is skipped and keeps
                // its stored value, so a pending prompt is not mistaken for a revocation.
                val underSystemRequest = activeRequest?.let {
                    !it.isCancelled && permission in it.requestedPermissions
                } ?: false
                if (granted || !underSystemRequest) {
                    val key = observedPermissionKey(permission)
                    val consented = Purpose.entries.any {
                        permission in requiredPermissions(it) && hasFeatureConsent(it)
                    }
                    // The fallback applies only when the key has never been written. For example,
                    // with no key, consent for BLUETOOTH and the permission now denied, wasGranted
                    // is true and the permission counts as revoked.
                    val wasGranted = preferences.getBoolean(
                        key,
                        !preferences.contains(key) && consented,
                    )
                    if (wasGranted && !granted) revokedPermissions += permission
                    putBoolean(key, granted)
                }
            }
            Purpose.entries.forEach { purpose ->
                val required = requiredPermissions(purpose)
                val granted = required.all {
                    activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
                }
                // A full grant, from any source, clears a stale permanent-denial flag.
                if (granted) putBoolean(permanentlyDeniedKey(purpose), false)
                if (capability(purpose) != null && required.any { it in revokedPermissions }) {
                    // For example, on Android 12 and later, if only BLUETOOTH_SCAN is revoked
                    // while BLUETOOTH_CONNECT is still granted, consent is kept but a manual
                    // restart is still flagged.
                    val optionalConnectionStillAuthorized =
                        purpose == Purpose.BLUETOOTH &&
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            Manifest.permission.BLUETOOTH_CONNECT !in revokedPermissions &&
                            activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
                            PackageManager.PERMISSION_GRANTED
                    if (!optionalConnectionStillAuthorized) {
                        putBoolean(consentKey(purpose), false)
                    }
                    putBoolean(manualRestartKey(purpose), true)
                }
            }
        }.apply()
        if (revokedPermissions.isNotEmpty()) {
            // The requests are gathered first because cancel changes these collections.
            val affected = (requests.toList() + systemEnableRequests.values + listOfNotNull(activeRequest))
                .filter { request -> requiredPermissions(request.purpose).any { it in revokedPermissions } }
            affected.forEach { cancel(it.purpose, it.requestId) }
            // The gate is reported after the preference edit, so the decision and consent read
            // here already include it.
            Purpose.entries
                .filter { purpose ->
                    requiredPermissions(purpose).any { it in revokedPermissions }
                }
                .forEach { purpose ->
                    capability(purpose)?.let {
                        onGateChanged(
                            it,
                            currentPermissionDecision(purpose),
                            hasFeatureConsent(purpose),
                        )
                    }
                }
        }
        return revokedPermissions
    }

    private fun observedPermissionKey(permission: String) =
        "observed_permission_$permission"

    private fun manualRestartKey(purpose: Purpose) =
        "manual_restart_${purpose.name.lowercase()}"

    /**
     * Always false for NOTIFICATIONS, which has no capability.
     */
    fun hasFeatureConsent(purpose: Purpose): Boolean =
        capability(purpose) != null && preferences.getBoolean(consentKey(purpose), false)

    fun hasRequiredPermissions(purpose: Purpose): Boolean = requiredPermissions(purpose).all {
        activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Clears only the app-side consent and flags a manual restart. The system grants are left as
     * they are, so the reported decision can still be GRANTED.
     */
    fun revoke(purpose: Purpose) {
        val capability = capability(purpose) ?: return
        preferences.edit()
            .putBoolean(consentKey(purpose), false)
            .putBoolean(manualRestartKey(purpose), true)
            .apply()
        onGateChanged(capability, currentPermissionDecision(purpose), false)
    }

    /**
     * Requests are flagged cancelled before consent is cleared, and callbacks run only after every
     * purpose is revoked, so a callback sees the fully revoked state. Cancelled entries stay in
     * activeRequest and systemEnableRequests until their results arrive.
     */
    fun revokeAll() {
        val cancelledRequests = requests.toList() +
            systemEnableRequests.values +
            listOfNotNull(activeRequest)
        requests.clear()
        cancelledRequests.forEach { it.isCancelled = true }
        Purpose.entries.forEach(::revoke)
        cancelledRequests.forEach { complete(it, Outcome.CANCELLED) }
    }

    /**
     * The result depends on the API level. An empty array makes all() true, so that purpose always
     * counts as granted.
     */
    fun requiredPermissions(purpose: Purpose): Array<String> = when (purpose) {
        Purpose.BLUETOOTH -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        Purpose.WIFI -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        Purpose.PRECISE_LOCATION -> arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        Purpose.STORAGE -> emptyArray()
        Purpose.NOTIFICATIONS -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            emptyArray()
        }
    }

    /**
     * A null capability means there is no gate callback and no consent key for that purpose.
     */
    private fun capability(purpose: Purpose): SensitiveCapability? = when (purpose) {
        Purpose.BLUETOOTH -> SensitiveCapability.BLUETOOTH_CONNECTION
        Purpose.WIFI -> SensitiveCapability.WIFI_CONNECTION
        Purpose.PRECISE_LOCATION -> SensitiveCapability.PRECISE_LOCATION
        Purpose.STORAGE -> SensitiveCapability.STORAGE_ACCESS
        Purpose.NOTIFICATIONS -> null
    }

    /**
     * The order matters: a current grant wins over a stored permanent-denial flag, and the flag
     * wins over a plain denial.
     */
    private fun currentPermissionDecision(purpose: Purpose): PermissionDecision = when {
        hasRequiredPermissions(purpose) -> PermissionDecision.GRANTED
        preferences.getBoolean(permanentlyDeniedKey(purpose), false) ->
            PermissionDecision.PERMANENTLY_DENIED
        else -> PermissionDecision.DENIED
    }

    /**
     * The keys come from the enum names, so renaming a Purpose leaves its earlier stored values
     * unreachable.
     */
    private fun consentKey(purpose: Purpose) = "consent_${purpose.name.lowercase()}"
    private fun permanentlyDeniedKey(purpose: Purpose) =
        "permanently_denied_${purpose.name.lowercase()}"

    private fun deniedStatus(purpose: Purpose) = when (purpose) {
        Purpose.BLUETOOTH -> R.string.privacy_bluetooth_denied_status
        Purpose.WIFI -> R.string.privacy_wifi_denied_status
        Purpose.PRECISE_LOCATION -> R.string.privacy_location_denied_status
        Purpose.STORAGE -> R.string.privacy_storage_denied_status
        Purpose.NOTIFICATIONS -> R.string.privacy_notifications_denied_status
    }

    companion object {
        /**
         * Held in the companion, so the stage is shared by every instance in the process and
         * outlives each activity.
         */
        private val mutableSelfRevocationStage = MutableStateFlow(SelfRevocationStage.IDLE)

        /**
         * Passing false resets to IDLE, which also clears an ACCEPTED stage.
         */
        internal fun markSelfRevocationScheduled(isScheduled: Boolean) {
            mutableSelfRevocationStage.value = if (isScheduled) {
                SelfRevocationStage.SCHEDULING
            } else {
                SelfRevocationStage.IDLE
            }
        }

        internal fun markSelfRevocationAccepted() {
            mutableSelfRevocationStage.value = SelfRevocationStage.ACCEPTED
        }

        private const val TAG = "AirPushPermissions"
        private const val PREF_NAME = "airpush_privacy_permissions"
        /**
         * The native and system ranges are disjoint, 16384 codes each, so a request code alone
         * tells which handler owns it.
         */
        private const val NATIVE_REQUEST_CODE_START = 16_384
        private const val NATIVE_REQUEST_CODE_END = 32_767
        private const val SYSTEM_REQUEST_CODE_START = 32_768
        private const val SYSTEM_REQUEST_CODE_END = 49_151
        private const val STATE_NEXT_CODE = "permission_next_code"
        private const val STATE_NEXT_SYSTEM_CODE = "permission_next_system_code"
        private const val STATE_SYSTEM_CODE_PREFIX = "permission_system_code_"
        private const val STATE_ACTIVE_CODE = "permission_active_code"
        private const val STATE_ACTIVE_PURPOSE = "permission_active_purpose"
        /**
         * Counts the queued requests plus the active one.
         */
        private const val MAX_PENDING_REQUESTS = 8
        const val REQUEST_BLUETOOTH = 7101
        const val REQUEST_WIFI = 7102
        const val REQUEST_PRECISE_LOCATION = 7103
        const val REQUEST_STORAGE = 7104
    }
}
