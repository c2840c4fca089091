/*
 * Brings up a Wi-Fi link to the connected car's hotspot and gives share and transfer callers its
 * readiness, its route and an HTTPS transfer endpoint. Credentials come from a hotspot_get
 * request. linkListener completes the matching CompletableDeferred in pendingCredentialReplies by
 * request_id. connectAndAwait stores the credentials and an owner generation under lock, starts
 * CarHotspotClient.connect and polls until the link is ready, fails, is canceled or passes the
 * deadline. Client callbacks change connectionState only for the active owner generation. A
 * separate system path uses prepareSystemWifiConnection, then resumeSystemWifiConnection or
 * cancelSystemWifiConnection, and while its request is pending other connects fail as busy.
 */
package com.brivaza.airpush.devicelink

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.brivaza.airpush.core.model.ConnectionState
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.HighSpeedConnectionState
import com.brivaza.airpush.core.model.ShareTarget
import com.brivaza.airpush.core.model.SystemWifiPreparation
import com.brivaza.airpush.core.model.SystemWifiRequest
import com.brivaza.airpush.core.model.TransferChannel
import com.brivaza.airpush.phone.PrivacyNetworkPolicy
import java.io.InputStream
import java.security.SecureRandom
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * The Wi-Fi link to the car's hotspot. The car tells the phone over the device link how to reach
 * it: the phone sends hotspot_get with a request_id, the car answers hotspot_info with the same
 * request_id, ok, ssid, pass, optional bssid, gw, and for the HTTPS transfer and cast servers
 * cast_base, tls_fp and token. CarHotspotClient then joins that hotspot and checks its route.
 */
class DeviceHighSpeedLink(context: Context) {
    private val applicationContext = context.applicationContext
    /**
     * Guards pendingCredentialReplies, credentials, activeOwnerGeneration, pendingSystemRequest,
     * nextSystemRequestId and handledPermissionRevision; every read and write of these fields in
     * this class goes through synchronized(lock).
     */
    private val lock = Any()
    /**
     * Supplies the 16 random bytes of each request_id, which become 32 lowercase hex characters.
     */
    private val random = SecureRandom()
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutableConnectionState = MutableStateFlow(HighSpeedConnectionState.DISCONNECTED)
    /**
     * tryEmit from the client's status callback never suspends; when collectors fall more than 8
     * messages behind, it returns false and that message is lost.
     */
    private val mutableStatusMessages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    /**
     * Keyed by request_id. Each entry lives for a single requestCredentials call, whose finally
     * block removes it whether the reply came, timed out or failed.
     */
    private val pendingCredentialReplies = HashMap<String, CompletableDeferred<JSONObject>>()
    private var credentials: HotspotCredentials? = null
    /**
     * Set by connectAndAwait and cleared by close. Callbacks and the polling loop compare against
     * it, so work from a replaced or closed attempt cannot change the published state.
     */
    private var activeOwnerGeneration: Long? = null
    /**
     * At most one system Wi-Fi request at a time; while it is set, prepareSystemWifiConnection and
     * connects that are not reuse-only fail with ERROR_BUSY.
     */
    private var pendingSystemRequest: SystemWifiRequest? = null
    /**
     * Incremented before use, so the first request id handed out is 1.
     */
    private var nextSystemRequestId = 0L
    /**
     * Starts at Long.MIN_VALUE so that the first revocation revision is always newer.
     */
    private var handledPermissionRevision = Long.MIN_VALUE

    val connectionState: StateFlow<HighSpeedConnectionState> = mutableConnectionState.asStateFlow()
    val statusMessages: Flow<String> = mutableStatusMessages.asSharedFlow()

    /**
     * onPhase and onUnavailable apply only while their owner generation is active: after close
     * sets activeOwnerGeneration to null, a late FAILED from the old attempt leaves DISCONNECTED
     * in place.
     */
    private val hotspotClient = CarHotspotClient(
        context = applicationContext,
        onStatus = { message -> mutableStatusMessages.tryEmit(message) },
        onPhase = { ownerGeneration, state ->
            if (isActiveOwner(ownerGeneration)) mutableConnectionState.value = state
        },
        onUnavailable = { ownerGeneration ->
            if (isActiveOwner(ownerGeneration)) mutableConnectionState.value = HighSpeedConnectionState.FAILED
        },
    )

    private val linkListener = object : AirPushDeviceLink.Listener {
        override fun onStateChanged(status: String) {}

        override fun onUnavailable() {}

        // Only hotspot_info messages are handled. The waiting entry is removed under lock and
        // completed outside it; a reply whose request_id has no waiting entry, for example after a
        // timeout, is dropped.
        override fun onMessage(message: JSONObject) {
            if (message.optString("t") != "hotspot_info") return
            val reply = synchronized(lock) { pendingCredentialReplies.remove(message.optString("request_id")) }
            reply?.complete(message)
        }
    }

    /**
     * One snapshot of the share route, taken for a share target. It stays current only while the
     * target is current and the ready route is the same.
     */
    internal class ShareWifiSession(
        val shareTarget: ShareTarget,
        val route: CarHotspotClient.ReadyRoute,
    )

    /**
     * target records which connected device sent these credentials; connectAndAwait reuses them
     * only while that same target is connected.
     */
    private data class HotspotCredentials(
        val target: DeviceTarget,
        val ssid: String,
        val passphrase: String,
        val bssid: String?,
        val gateway: String?,
        val castBase: String?,
        val fingerprint: String?,
        val controlToken: String?,
    ) {
        // Leaves out the passphrase and the token so logs never show them.
        override fun toString(): String = "HotspotCredentials(hasCast=${castBase != null})"
    }

    /**
     * Registers linkListener on the shared device link once per instance so hotspot_info replies
     * reach pendingCredentialReplies.
     */
    init {
        AirPushDeviceLink.initialize(applicationContext)
        AirPushDeviceLink.attach(linkListener)
    }

    fun isReady(): Boolean = hotspotClient.isReady()

    fun localAddress(): String? = hotspotClient.localAddress()

    fun currentChannel(): TransferChannel =
        if (hotspotClient.isReady()) TransferChannel.WIFI_ACCESS_POINT else TransferChannel.UNKNOWN

    fun cancelUploads() = hotspotClient.cancelUploads()

    /**
     * State is cleared under lock before the client closes, so callbacks from the closing client
     * no longer match an owner and cannot overwrite the DISCONNECTED set last.
     */
    fun close() {
        synchronized(lock) {
            credentials = null
            activeOwnerGeneration = null
            pendingSystemRequest = null
        }
        hotspotClient.close()
        mutableConnectionState.value = HighSpeedConnectionState.DISCONNECTED
    }

    /**
     * Only a revision above the last handled one closes the link. For example, with 5 handled,
     * revision 5 returns at once and revision 6 closes.
     */
    fun onWifiPermissionRevoked(revision: Long) {
        val isNewer = synchronized(lock) {
            (revision > handledPermissionRevision).also { if (it) handledPermissionRevision = revision }
        }
        if (!isNewer) return
        Log.i(TAG, "event=wifi_permission_revoked")
        close()
    }

    /**
     * Returns null when the device link is not Connected, when control is required but not
     * connected, or when the expected target does not match; the result carries the current
     * connect generation.
     */
    fun captureShareTarget(expectedTarget: DeviceTarget?, shouldRequireControl: Boolean): ShareTarget? {
        val connected = AirPushDeviceLink.connectionState.value as? ConnectionState.Connected ?: return null
        if (shouldRequireControl && !AirPushDeviceLink.isConnected()) return null
        // An expected target without a device id (a paired Classic device) is met by its address and
        // transport, as PendingShareViewModel.canDispatchTo compares them.
        if (expectedTarget != null && !ShareTarget(expectedTarget, 0L).matchesTarget(connected.target) &&
            !(expectedTarget.deviceId.isNullOrBlank() && expectedTarget.transport == connected.target.transport &&
                expectedTarget.address.equals(connected.target.address, ignoreCase = true))
        ) return null
        return ShareTarget(connected.target, AirPushConnectionService.currentConnectGeneration())
    }

    /**
     * With control required the device link must be connected to the target. Without it, a Wi-Fi
     * link negotiated with that target also counts.
     */
    fun isShareTargetCurrent(target: ShareTarget, shouldRequireControl: Boolean): Boolean {
        // A target captured under an older connect generation is never current, even if the same
        // device has since reconnected.
        if (!AirPushConnectionService.isOwnerGenerationCurrent(target.connectionOwnerGeneration)) return false
        val connected = AirPushDeviceLink.connectionState.value as? ConnectionState.Connected
        val isControlTarget = AirPushDeviceLink.isConnected() && connected != null && target.matchesTarget(connected.target)
        if (shouldRequireControl) return isControlTarget
        // Without control required, the Wi-Fi path counts only while the hotspot is ready and the
        // stored credentials came from this target.
        val wifiTarget = synchronized(lock) { credentials?.target }
        return isControlTarget || (wifiTarget != null && hotspotClient.isReady() && target.matchesTarget(wifiTarget))
    }

    /**
     * The route is captured after the target check; a session needs both a current target and a
     * ready route.
     */
    internal fun captureShareSession(shareTarget: ShareTarget): ShareWifiSession? {
        if (!isShareTargetCurrent(shareTarget, false)) return null
        val route = hotspotClient.readyRoute() ?: return null
        return ShareWifiSession(shareTarget, route)
    }

    /**
     * The route is compared with ==, so a reconnect that yields a different ReadyRoute ends the
     * session.
     */
    internal fun isShareSessionCurrent(session: ShareWifiSession): Boolean =
        isShareTargetCurrent(session.shareTarget, false) && hotspotClient.readyRoute() == session.route

    /**
     * credentials and the owner are read in one synchronized block so both come from the same
     * connect. Cast base, fingerprint, token and owner are all required.
     */
    internal fun captureTransferEndpoint(): CarHotspotClient.TransferEndpoint? {
        val route = hotspotClient.readyRoute() ?: return null
        val (current, owner) = synchronized(lock) { credentials to activeOwnerGeneration }
        val castBase = current?.castBase ?: return null
        val fingerprint = current.fingerprint ?: return null
        val controlToken = current.controlToken ?: return null
        val ownerGeneration = owner ?: return null
        // The endpoint's validity check stays true only while the owner is current in the
        // connection service and still the active owner here.
        return CarHotspotClient.TransferEndpoint(route, castBase, fingerprint, controlToken) {
            AirPushConnectionService.isOwnerGenerationCurrent(ownerGeneration) && isActiveOwner(ownerGeneration)
        }
    }

    /**
     * The ping gets a 3000 ms deadline; its cancel check always returns false, so only the
     * deadline ends it.
     */
    @Throws(CarHotspotClient.TransferTlsException::class)
    internal fun ping(endpoint: CarHotspotClient.TransferEndpoint): Boolean =
        hotspotClient.ping(endpoint, SystemClock.elapsedRealtime() + PING_TIMEOUT_MILLIS) { false }

    @Throws(CarHotspotClient.TransferTlsException::class)
    internal fun upload(
        fileName: String,
        sizeBytes: Long,
        input: InputStream,
        onProgress: (Long, Long) -> Unit,
        isCancelled: () -> Boolean,
        endpoint: CarHotspotClient.TransferEndpoint,
    ): Boolean = hotspotClient.upload(fileName, sizeBytes, input, onProgress, isCancelled, endpoint)

    @Throws(CarHotspotClient.TransferTlsException::class)
    fun sendText(text: String): Boolean {
        // This overload has no session, so it cannot be canceled once started.
        val endpoint = captureTransferEndpoint() ?: return false
        return hotspotClient.sendText(text, endpoint) { false }
    }

    @Throws(CarHotspotClient.TransferTlsException::class)
    internal fun sendText(text: String, session: ShareWifiSession): Boolean {
        if (!isShareSessionCurrent(session)) return false
        // The endpoint must sit on the session's captured route, and sending stops once the
        // session is no longer current.
        val endpoint = captureTransferEndpoint()?.takeIf { it.route == session.route } ?: return false
        return hotspotClient.sendText(text, endpoint) { !isShareSessionCurrent(session) }
    }

    /** Starts the Wi-Fi link without waiting for it, so a later ensureReady finds it further along. */
    fun requestInBackground(shareTarget: ShareTarget?) {
        // Already ready means nothing to do. Otherwise a 30 s attempt runs in backgroundScope and
        // its failure is only logged.
        if (hotspotClient.isReady()) return
        backgroundScope.launch {
            ensureReady(BACKGROUND_TIMEOUT_MILLIS, shareTarget).onFailure { error ->
                Log.i(TAG, "event=wifi_background_request_failed reason=${error.message}")
            }
        }
    }

    /**
     * No share target is passed, so no target check happens before connecting.
     */
    suspend fun ensureWifiAssociated(timeoutMillis: Long): Result<Unit> = ensureReady(timeoutMillis, null)

    suspend fun ensureReady(timeoutMillis: Long, shareTarget: ShareTarget?): Result<Unit> =
        connectAndAwait(SystemClock.elapsedRealtime() + timeoutMillis, shareTarget, false) { false }

    /** Like ensureReady, but the route must also carry the cast server's pinned identity. */
    suspend fun ensureCastReady(timeoutMillis: Long, shareTarget: ShareTarget?): Result<Unit> =
        ensureReady(timeoutMillis, shareTarget).mapCatching {
            // mapCatching turns this throw into a failed Result carrying ERROR_CAST_UNAVAILABLE.
            if (captureTransferEndpoint() == null) throw IllegalStateException(ERROR_CAST_UNAVAILABLE)
        }

    /**
     * Brings the link up for an incoming offer and returns the phone's address on it, which the
     * sender connects to.
     */
    suspend fun joinIncoming(
        message: JSONObject,
        senderAddress: String,
        deadlineMillis: Long,
        isCanceled: () -> Boolean,
    ): Result<String> {
        // The sender address is checked before any connect attempt starts.
        if (!PrivacyNetworkPolicy.isPrivateIpv4Address(senderAddress)) {
            return Result.failure(IllegalStateException(ERROR_INVALID_SENDER))
        }
        Log.i(TAG, "event=wifi_join_incoming trace_id=${message.optString("tid")}")
        // After the link is up, the phone's own address must also be private IPv4, or the call
        // fails with ERROR_NO_LOCAL_ADDRESS.
        return connectAndAwait(deadlineMillis, null, false, isCanceled).mapCatching {
            localAddress()?.takeIf(PrivacyNetworkPolicy::isPrivateIpv4Address)
                ?: throw IllegalStateException(ERROR_NO_LOCAL_ADDRESS)
        }
    }

    /**
     * Fetches the hotspot credentials and hands them to the system, unless the link is already
     * up. resumeSystemWifiConnection continues once the user has joined the network.
     */
    suspend fun prepareSystemWifiConnection(timeoutMillis: Long): Result<SystemWifiPreparation> {
        if (hotspotClient.isReady()) return Result.success(SystemWifiPreparation.AlreadyReady)
        val deadline = SystemClock.elapsedRealtime() + timeoutMillis
        // Credentials are fetched before the lock is taken. If another system request became
        // pending meanwhile, the busy check below fails and these credentials are discarded.
        val fetched = requestCredentials(deadline).getOrElse { return Result.failure(it) }
        val request = synchronized(lock) {
            if (pendingSystemRequest != null) return Result.failure(IllegalStateException(ERROR_BUSY))
            credentials = fetched
            nextSystemRequestId += 1
            SystemWifiRequest(nextSystemRequestId, fetched.ssid, fetched.passphrase, fetched.bssid)
                .also { pendingSystemRequest = it }
        }
        return Result.success(SystemWifiPreparation.RequiresSystem(request))
    }

    suspend fun resumeSystemWifiConnection(requestId: Long, timeoutMillis: Long): Result<Unit> {
        // A matching id clears the pending request, so a second resume with the same id fails with
        // ERROR_REQUEST_NOT_FOUND.
        val isPending = synchronized(lock) {
            (pendingSystemRequest?.requestId == requestId).also { if (it) pendingSystemRequest = null }
        }
        if (!isPending) return Result.failure(IllegalStateException(ERROR_REQUEST_NOT_FOUND))
        // The user joined the network in the system UI, so only an existing network is reused.
        return connectAndAwait(SystemClock.elapsedRealtime() + timeoutMillis, null, true) { false }
    }

    fun cancelSystemWifiConnection(requestId: Long, hasFailed: Boolean) {
        val owner = synchronized(lock) {
            // An id that is not the pending one changes nothing; the client's pending connection
            // is canceled only when hasFailed is true and an owner is active.
            if (pendingSystemRequest?.requestId != requestId) return
            pendingSystemRequest = null
            activeOwnerGeneration
        }
        if (hasFailed && owner != null) hotspotClient.cancelPendingConnection(owner)
    }

    private suspend fun connectAndAwait(
        deadlineMillis: Long,
        shareTarget: ShareTarget?,
        shouldReuseOnly: Boolean,
        isCanceled: () -> Boolean,
    ): Result<Unit> {
        // Checks run in order: the share target first, then an already ready link, which succeeds
        // without using any credentials.
        if (shareTarget != null && !isShareTargetCurrent(shareTarget, false)) {
            return Result.failure(IllegalStateException(ERROR_CONTROL_UNAVAILABLE))
        }
        if (hotspotClient.isReady()) return Result.success(Unit)
        // Reuse-only calls skip the busy check; others fail while a system request is pending.
        if (!shouldReuseOnly && synchronized(lock) { pendingSystemRequest != null }) {
            return Result.failure(IllegalStateException(ERROR_BUSY))
        }
        val connected = AirPushDeviceLink.connectionState.value as? ConnectionState.Connected
        // Stored credentials are reused only for the currently connected target; otherwise a new
        // hotspot_get is sent.
        val known = synchronized(lock) { credentials }?.takeIf { connected != null && it.target == connected.target }
        val current = known ?: requestCredentials(deadlineMillis).getOrElse { return Result.failure(it) }
        // The generation is captured once and stored as the active owner, so this attempt's
        // callbacks and the loop below match it.
        val owner = AirPushConnectionService.currentConnectGeneration()
        synchronized(lock) {
            credentials = current
            activeOwnerGeneration = owner
        }
        mutableConnectionState.value = HighSpeedConnectionState.PREPARING
        hotspotClient.connect(
            targetIdentity = current.target.deviceId ?: current.target.address,
            ownerGeneration = owner,
            exactSsid = current.ssid,
            passphrase = current.passphrase,
            fixedGateway = current.gateway,
            exactBssid = current.bssid,
            castBase = current.castBase,
            fingerprint = current.fingerprint,
            controlToken = current.controlToken,
            deadlineMillis = deadlineMillis,
            shouldReuseOnly = shouldReuseOnly,
            isOwnerValid = { AirPushConnectionService.isOwnerGenerationCurrent(owner) },
        )
        // Polls every 100 ms, so a 30 s budget gives about 300 checks. Cancellation is checked
        // before readiness, then failure.
        while (SystemClock.elapsedRealtime() < deadlineMillis) {
            if (isCanceled()) return Result.failure(IllegalStateException(ERROR_CANCELLED))
            if (hotspotClient.isReady()) return Result.success(Unit)
            // The owner stops being active when close runs or another connectAndAwait replaces it.
            if (mutableConnectionState.value == HighSpeedConnectionState.FAILED || !isActiveOwner(owner)) {
                return Result.failure(IllegalStateException(ERROR_FAILED))
            }
            delay(POLL_INTERVAL_MILLIS)
        }
        return Result.failure(IllegalStateException(ERROR_TIMEOUT))
    }

    /** Asks the connected car for its hotspot over the device link and waits for the reply. */
    private suspend fun requestCredentials(deadlineMillis: Long): Result<HotspotCredentials> {
        val connected = AirPushDeviceLink.connectionState.value as? ConnectionState.Connected
        val sender = AirPushDeviceLink.captureSender()
        if (connected == null || sender == null) return Result.failure(IllegalStateException(ERROR_CONTROL_UNAVAILABLE))
        // Each byte is formatted as two hex digits, for example 0x0a as "0a".
        val requestId = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val reply = CompletableDeferred<JSONObject>()
        // The reply is registered before sending, so a reply that arrives at once still finds its
        // entry.
        synchronized(lock) { pendingCredentialReplies[requestId] = reply }
        try {
            val request = JSONObject().put("v", 1).put("t", "hotspot_get").put("request_id", requestId)
            if (!sender(request)) return Result.failure(IllegalStateException(ERROR_CONTROL_UNAVAILABLE))
            val remaining = deadlineMillis - SystemClock.elapsedRealtime()
            // The remaining time is clamped at zero; once the deadline has passed,
            // withTimeoutOrNull returns null at once and the call fails with ERROR_TIMEOUT.
            val message = withTimeoutOrNull(remaining.coerceAtLeast(0L)) { reply.await() }
                ?: return Result.failure(IllegalStateException(ERROR_TIMEOUT))
            return parseCredentials(connected.target, message)
        } finally {
            synchronized(lock) { pendingCredentialReplies.remove(requestId) }
        }
    }

    private fun parseCredentials(target: DeviceTarget, message: JSONObject): Result<HotspotCredentials> {
        // ok must be the JSON boolean true; the string "true" or a missing key fails, with the
        // car's error text or ERROR_UNAVAILABLE.
        if (message.opt("ok") != true) {
            val error = message.optString("error").ifBlank { ERROR_UNAVAILABLE }
            return Result.failure(IllegalStateException(error))
        }
        val ssid = message.optString("ssid")
        val passphrase = message.optString("pass")
        // ssid and pass are both required; blank optional fields below become null.
        if (ssid.isBlank() || passphrase.isBlank()) return Result.failure(IllegalStateException(ERROR_UNAVAILABLE))
        // cast_base is stored only as the result of approvedPrivateHttpsBase with CAST_PORT, and
        // captureTransferEndpoint later needs it along with tls_fp and token.
        return Result.success(
            HotspotCredentials(
                target = target,
                ssid = ssid,
                passphrase = passphrase,
                bssid = message.optString("bssid").takeIf(String::isNotBlank),
                gateway = message.optString("gw").takeIf(String::isNotBlank),
                castBase = message.optString("cast_base").takeIf(String::isNotBlank)
                    ?.let { PrivacyNetworkPolicy.approvedPrivateHttpsBase(it, CAST_PORT) },
                fingerprint = message.optString("tls_fp").takeIf(String::isNotBlank),
                controlToken = message.optString("token").takeIf(String::isNotBlank),
            ),
        )
    }

    /**
     * With no active owner, this is false for every generation.
     */
    private fun isActiveOwner(ownerGeneration: Long): Boolean =
        synchronized(lock) { activeOwnerGeneration == ownerGeneration }

    /**
     * Times are in milliseconds; the ERROR_ values are the messages of the IllegalStateException
     * failures this class returns.
     */
    private companion object {
        const val TAG = "AirPushHighSpeed"
        const val CAST_PORT = 8765
        const val PING_TIMEOUT_MILLIS = 3000L
        const val BACKGROUND_TIMEOUT_MILLIS = 30_000L
        const val POLL_INTERVAL_MILLIS = 100L
        const val ERROR_BUSY = "high_speed_connection_busy"
        const val ERROR_CANCELLED = "cancelled"
        const val ERROR_CAST_UNAVAILABLE = "cast_identity_unavailable"
        const val ERROR_CONTROL_UNAVAILABLE = "control_link_unavailable"
        const val ERROR_FAILED = "high_speed_failed"
        const val ERROR_INVALID_SENDER = "invalid_sender_address"
        const val ERROR_NO_LOCAL_ADDRESS = "private_address_required"
        const val ERROR_REQUEST_NOT_FOUND = "system_wifi_request_not_found"
        const val ERROR_TIMEOUT = "high_speed_timeout"
        const val ERROR_UNAVAILABLE = "hotspot_unavailable"
    }
}
