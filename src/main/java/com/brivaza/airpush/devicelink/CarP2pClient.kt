/*
 * Joins a Wi‑Fi Direct group as a client of one target device address, then reports the group
 * owner's IP and this device's own p2p IPv4 address. Each join gets a new session number, and
 * every async callback and posted Runnable checks it together with the phase through isCurrent, so
 * work left over from a closed or replaced session does nothing. Control moves from PREPARING
 * (clear an old group or pending connect) to DISCOVERING (repeated scans plus peer polling until
 * the target appears) to CONNECTING (connect with a per-attempt watchdog and rediscovery between
 * attempts). The connection broadcast then leads to finish, and any failure leads to fail. State
 * is only touched on the main looper: public entry points re-post themselves there, and the
 * manager delivers callbacks there.
 */
package com.brivaza.airpush.devicelink

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Car side: joins a Wi‑Fi Direct group as a client, then resolves the group owner IP.
 */
class CarP2pClient(
    context: Context,
    private val onStatus: (String) -> Unit,
) {
    /**
     * Application context, used for the system service, receiver registration and status strings.
     */
    private val app = context.applicationContext
    /**
     * Null when the device offers no Wi‑Fi P2P service; join then reports "no_p2p" and residual
     * cleanup completes at once.
     */
    private val manager =
        app.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
    /**
     * Created per join and cleared by close, or by the channel-lost listener of the current
     * session.
     */
    private var channel: WifiP2pManager.Channel? = null
    /**
     * Every delayed step and re-posted entry call runs on this handler, which keeps access to the
     * fields below on one thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Normal order is IDLE, PREPARING, DISCOVERING, CONNECTING, JOINED; a connect retry moves
     * CONNECTING back to DISCOVERING, and fail or close return to IDLE.
     */
    private enum class Phase { IDLE, PREPARING, DISCOVERING, CONNECTING, JOINED }

    /**
     * Bumped by each fresh join and by each close; callbacks capture it and compare, so results
     * from an earlier session are dropped.
     */
    @Volatile
    private var sessionId = 0

    @Volatile
    private var phase = Phase.IDLE

    /**
     * Deadline for the whole join, cancelled by finish, fail or close.
     */
    private var timeout: Runnable? = null
    /**
     * Re-runs discover every DISCOVERING_RETRY_MS while discovering.
     */
    private var discoveryPulse: Runnable? = null
    /**
     * Re-queries the peer list every PEER_POLL_MS while discovering.
     */
    private var peerPoll: Runnable? = null
    /**
     * Starts discovery after PREPARE_FALLBACK_MS if the cleanup callbacks never answer.
     */
    private var prepareFallback: Runnable? = null
    /**
     * Per-attempt connect timeout; only the newest attempt's watchdog stays pending.
     */
    private var connectWatchdog: Runnable? = null
    /**
     * Counts connect attempts across retries and is reset only by a fresh join; stale listeners
     * and watchdogs compare their captured attempt against it.
     */
    private var connectAttempts = 0
    private var discoverAttempts = 0

    /**
     * Lowercased target address, or empty when no session is set up; used both to coalesce
     * repeated joins and to match discovered peers.
     */
    @Volatile
    private var targetAddr = ""

    /**
     * Used as the group owner IP when connection info carries no usable address.
     */
    @Volatile
    private var fallbackIp = ""

    /**
     * Listeners of one join session, more than one when joins for the same target coalesce; finish
     * or fail clears both lists together, so each caller gets at most one outcome.
     */
    private val joinedCallbacks = mutableListOf<(String, String?) -> Unit>()
    private val failCallbacks = mutableListOf<(String) -> Unit>()
    private var receiver: BroadcastReceiver? = null

    fun join(
        goDevAddr: String,
        fallbackGoIp: String,
        onJoined: (String, String?) -> Unit,
        onFail: (String) -> Unit,
    ) {
        // Off the main thread, the call is re-posted unchanged so all state changes happen on the
        // main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { join(goDevAddr, fallbackGoIp, onJoined, onFail) }
            return
        }
        val m = manager ?: run {
            onFail("no_p2p")
            return
        }
        if (goDevAddr.isBlank()) {
            onFail("no_go_addr")
            return
        }

        val normalizedTarget = goDevAddr.lowercase()
        // Same target as the current session: reuse a live join or attach to one in progress
        // instead of starting over.
        if (targetAddr.equals(normalizedTarget, ignoreCase = true)) {
            // Reuse needs the p2p interface to still have an IPv4 address; if it is gone, close
            // resets phase to IDLE and clears targetAddr, so the code below starts a fresh
            // session.
            if (phase == Phase.JOINED) {
                val localIp = localP2pIp()
                if (localIp != null) {
                    joinedLocalIp = localIp
                    Log.i(TAG, "event=p2p_reuse_joined")
                    onJoined(joinedGoIp ?: fallbackGoIp, localIp)
                    return
                }
                Log.w(TAG, "event=p2p_reuse_invalid reason=local_interface_missing")
                close()
            }
            // A join for this target is still running, so these callbacks wait for its outcome.
            if (phase != Phase.IDLE) {
                joinedCallbacks.add(onJoined)
                failCallbacks.add(onFail)
                Log.i(TAG, "event=p2p_join_coalesced phase=$phase")
                return
            }
        }

        // A different target or leftover state: close bumps sessionId before the increment below,
        // e.g. 4 becomes 5 in close and 6 here.
        if (phase != Phase.IDLE || channel != null || receiver != null) {
            close()
        }
        sessionId++
        val session = sessionId
        phase = Phase.PREPARING
        targetAddr = normalizedTarget
        fallbackIp = fallbackGoIp
        connectAttempts = 0
        discoverAttempts = 0
        joinedGoIp = null
        joinedLocalIp = null
        joinedCallbacks.clear()
        joinedCallbacks.add(onJoined)
        failCallbacks.clear()
        failCallbacks.add(onFail)

        // Channel-lost listener; only the current session reacts, and a joined session just drops
        // its channel without reporting failure.
        channel = m.initialize(app, Looper.getMainLooper()) {
            if (session == sessionId) {
                channel = null
                if (phase != Phase.IDLE && phase != Phase.JOINED) {
                    fail(session, "channel_disconnected")
                }
            }
        }
        if (channel == null) {
            fail(session, "p2p_init_failed")
            return
        }

        // The receiver is registered before preparation starts, so connection broadcasts of this
        // session reach onConnected.
        registerReceiver(session)
        prepareDiscovery(session)

        // One timeout covers every phase: 45 s after join, the session fails with "join_timeout"
        // unless finish, fail or close removed it first.
        timeout = Runnable { fail(session, "join_timeout") }.also {
            main.postDelayed(it, JOIN_TIMEOUT_MS)
        }
    }

    /**
     * Clears leftovers before scanning: a formed group is removed, otherwise a pending connect is
     * cancelled, and either answer waits CLEANUP_SETTLE_MS before beginDiscovery. The 1.5 s
     * fallback starts discovery if no answer comes, and beginDiscovery's PREPARING guard turns
     * whichever path arrives second into a no-op.
     */
    private fun prepareDiscovery(session: Int) {
        if (!isCurrent(session, Phase.PREPARING)) return
        val m = manager ?: return fail(session, "no_p2p")
        val ch = channel ?: return fail(session, "no_channel")

        fun proceed() {
            main.postDelayed({ beginDiscovery(session) }, CLEANUP_SETTLE_MS)
        }

        prepareFallback = Runnable { beginDiscovery(session) }.also {
            main.postDelayed(it, PREPARE_FALLBACK_MS)
        }

        // If requestConnectionInfo throws, preparation is skipped and discovery still proceeds.
        runCatching {
            m.requestConnectionInfo(ch) { info ->
                if (!isCurrent(session, Phase.PREPARING)) return@requestConnectionInfo
                val cleanupListener = object : WifiP2pManager.ActionListener {
                    override fun onSuccess() = proceed()
                    override fun onFailure(reason: Int) {
                        // Best-effort cleanup; discovery continues either way.
                        Log.d(TAG, "event=p2p_preclean_failed reason=$reason")
                        proceed()
                    }
                }
                if (info != null && info.groupFormed) {
                    m.removeGroup(ch, cleanupListener)
                } else {
                    m.cancelConnect(ch, cleanupListener)
                }
            }
        }.onFailure {
            Log.w(TAG, "event=p2p_prepare_failed reason=${it.javaClass.simpleName}")
            proceed()
        }
    }

    private fun beginDiscovery(session: Int) {
        if (!isCurrent(session, Phase.PREPARING)) return
        // Discovery is starting, so the fallback (or the settle path, if this run is the fallback)
        // must not start it again.
        prepareFallback?.let { main.removeCallbacks(it) }
        prepareFallback = null
        phase = Phase.DISCOVERING
        onStatus(app.getString(R.string.p2p_discovering))
        discover(session)
        schedulePeerPoll(session)
    }

    /**
     * Each call starts a scan and re-arms itself DISCOVERY_RETRY_MS later, so scanning repeats
     * until the phase leaves DISCOVERING. Both results of discoverPeers query the peer list, so a
     * peer that is already known is matched without waiting for a broadcast.
     */
    private fun discover(session: Int) {
        if (!isCurrent(session, Phase.DISCOVERING)) return
        val m = manager ?: return fail(session, "no_p2p")
        val ch = channel ?: return fail(session, "no_channel")
        discoverAttempts++
        val attempt = discoverAttempts
        Log.d(TAG, "event=p2p_discover attempt=$attempt")

        runCatching {
            m.discoverPeers(ch, object : WifiP2pManager.ActionListener {
                override fun onSuccess() = requestPeersAndMaybeConnect(session)
                override fun onFailure(reason: Int) {
                    Log.w(TAG, "event=p2p_discover_failed reason=$reason attempt=$attempt")
                    requestPeersAndMaybeConnect(session)
                }
            })
        }.onFailure {
            Log.w(
                TAG,
                "event=p2p_discover_failed reason=${it.javaClass.simpleName} attempt=$attempt",
            )
        }

        // Removing the earlier pulse keeps a single pending rerun, including when a connect retry
        // calls discover while a pulse is still queued.
        discoveryPulse?.let { main.removeCallbacks(it) }
        discoveryPulse = Runnable { discover(session) }.also {
            main.postDelayed(it, DISCOVERY_RETRY_MS)
        }
    }

    /**
     * The first poll runs at once through post, then every PEER_POLL_MS; it stops itself once the
     * session or phase changes.
     */
    private fun schedulePeerPoll(session: Int) {
        peerPoll?.let { main.removeCallbacks(it) }
        peerPoll = object : Runnable {
            override fun run() {
                if (!isCurrent(session, Phase.DISCOVERING)) return
                requestPeersAndMaybeConnect(session)
                main.postDelayed(this, PEER_POLL_MS)
            }
        }.also { main.post(it) }
    }

    /**
     * Reached from discovery results, the poll and PEERS_CHANGED broadcasts, so several may
     * overlap; only the first match passes connectTo's DISCOVERING guard, because connectTo
     * switches to CONNECTING.
     */
    private fun requestPeersAndMaybeConnect(session: Int) {
        if (!isCurrent(session, Phase.DISCOVERING)) return
        val m = manager ?: return fail(session, "no_p2p")
        val ch = channel ?: return fail(session, "no_channel")
        m.requestPeers(ch) { peers ->
            if (!isCurrent(session, Phase.DISCOVERING)) return@requestPeers
            val match =
                peers?.deviceList?.firstOrNull {
                    it.deviceAddress.equals(targetAddr, ignoreCase = true)
                }
            if (match != null) {
                connectTo(session, match.deviceAddress)
            }
        }
    }

    private fun connectTo(session: Int, devAddr: String) {
        if (!isCurrent(session, Phase.DISCOVERING)) return
        // Switching phase before any async call makes later peer results and discovery callbacks
        // drop out at their guards.
        phase = Phase.CONNECTING
        cancelDiscoveryLoops()
        connectAttempts++
        val attempt = connectAttempts
        val m = manager ?: return
        val ch = channel ?: return

        // Push-button WPS and groupOwnerIntent 0 ask the framework to make this device the client;
        // onConnected still rejects the case where it ends up group owner.
        val cfg = WifiP2pConfig().apply {
            deviceAddress = devAddr
            wps.setup = WpsInfo.PBC
            groupOwnerIntent = 0 // client intent — do not grab GO
        }

        onStatus(app.getString(R.string.p2p_joining))
        Log.i(TAG, "event=p2p_connect attempt=$attempt")
        // The watchdog is armed before connect, so a call that never answers still times out after
        // CONNECT_ATTEMPT_TIMEOUT_MS.
        scheduleConnectWatchdog(session, attempt)
        runCatching {
            m.connect(ch, cfg, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    // CONNECTION_STATE_CHANGE will deliver group formed
                }

                // P2P_UNSUPPORTED ends the join at once; every other reason goes through the retry
                // limit.
                override fun onFailure(reason: Int) {
                    retryConnectOrFail(
                        session = session,
                        attempt = attempt,
                        reason = "connect_failed_$reason",
                        terminal = reason == WifiP2pManager.P2P_UNSUPPORTED,
                    )
                }
            })
        }.onFailure {
            retryConnectOrFail(
                session = session,
                attempt = attempt,
                reason = "connect_exception",
                terminal = false,
            )
        }
    }

    private fun scheduleConnectWatchdog(session: Int, attempt: Int) {
        connectWatchdog?.let { main.removeCallbacks(it) }
        connectWatchdog =
            Runnable {
                // A newer attempt bumps connectAttempts, so an older watchdog firing late does
                // nothing.
                if (isCurrent(session, Phase.CONNECTING) && attempt == connectAttempts) {
                    retryConnectOrFail(
                        session = session,
                        attempt = attempt,
                        reason = "connect_timeout_$attempt",
                        terminal = false,
                    )
                }
            }.also { main.postDelayed(it, CONNECT_ATTEMPT_TIMEOUT_MS) }
    }

    private fun retryConnectOrFail(
        session: Int,
        attempt: Int,
        reason: String,
        terminal: Boolean,
    ) {
        // Stale reports from an older session or attempt are ignored.
        if (!isCurrent(session, Phase.CONNECTING) || attempt != connectAttempts) return
        connectWatchdog?.let { main.removeCallbacks(it) }
        connectWatchdog = null

        // With MAX_CONNECT_ATTEMPTS 3, a non-terminal failure of attempt 1 or 2 schedules
        // rediscovery, while a failure of attempt 3 calls fail with that attempt's reason.
        if (terminal || attempt >= MAX_CONNECT_ATTEMPTS) {
            fail(session, reason)
            return
        }

        Log.w(TAG, "event=p2p_connect_retry reason=$reason")
        val m = manager
        val ch = channel
        // Goes back to DISCOVERING and restarts both loops; the next peer match issues attempt
        // n+1.
        val retry = Runnable {
            if (!isCurrent(session, Phase.CONNECTING) || attempt != connectAttempts) return@Runnable
            phase = Phase.DISCOVERING
            onStatus(app.getString(R.string.p2p_discovery_retry))
            discover(session)
            schedulePeerPoll(session)
        }
        if (m == null || ch == null) {
            fail(session, "no_channel")
            return
        }
        // The same Runnable is posted up to twice: after 1.8 s, and 0.9 s after cancelConnect
        // answers. The first run leaves CONNECTING, so the second stops at its guard.
        main.postDelayed(retry, CONNECT_RETRY_FALLBACK_MS)
        runCatching {
            m.cancelConnect(ch, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    main.postDelayed(retry, CONNECT_RETRY_SETTLE_MS)
                }

                override fun onFailure(cancelReason: Int) {
                    main.postDelayed(retry, CONNECT_RETRY_SETTLE_MS)
                }
            })
        }.onFailure { main.postDelayed(retry, CONNECT_RETRY_SETTLE_MS) }
    }

    /**
     * The session is captured, so broadcasts after a newer join or a close are ignored; a
     * connection change with a formed group goes to onConnected, which also requires CONNECTING.
     */
    private fun registerReceiver(session: Int) {
        if (receiver != null) return
        val r =
            object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) {
                    if (session != sessionId || phase == Phase.IDLE) return
                    when (i.action) {
                        WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION ->
                            requestPeersAndMaybeConnect(session)
                        WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                            val info =
                                i.getParcelableExtra<WifiP2pInfo>(
                                    WifiP2pManager.EXTRA_WIFI_P2P_INFO,
                                )
                            if (info != null && info.groupFormed) {
                                onConnected(session, info)
                            }
                        }
                    }
                }
            }
        val f =
            IntentFilter().apply {
                addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            }
        // If registration throws, receiver stays null and close has nothing to unregister.
        runCatching {
            app.registerReceiver(r, f)
            receiver = r
        }
    }

    /**
     * Results of the last finish, kept so a repeated join for the same target can answer at once;
     * cleared by close and by a fresh join.
     */
    private var joinedGoIp: String? = null
    private var joinedLocalIp: String? = null

    /**
     * Only a connecting session proceeds; becoming group owner fails with "became_go". A missing
     * or blank owner address falls back to fallbackIp, and the local IP may be null if the p2p
     * interface has no IPv4 address yet.
     */
    private fun onConnected(session: Int, info: WifiP2pInfo) {
        if (!isCurrent(session, Phase.CONNECTING)) return
        if (info.isGroupOwner) {
            fail(session, "became_go")
            return
        }
        val m = manager ?: return
        val ch = channel ?: return
        m.requestConnectionInfo(ch) { ci ->
            if (!isCurrent(session, Phase.CONNECTING)) return@requestConnectionInfo
            val goIp =
                ci?.groupOwnerAddress?.hostAddress?.takeIf { it.isNotBlank() }
                    ?: fallbackIp
            finish(session, goIp, localP2pIp())
        }
    }

    /**
     * Returns early if already JOINED or IDLE, so a repeated broadcast cannot report twice.
     * Runnables are cancelled, but the channel and receiver stay open so the group remains up.
     */
    private fun finish(session: Int, goIp: String, localIp: String?) {
        if (session != sessionId) return
        if (phase == Phase.JOINED || phase == Phase.IDLE) return
        phase = Phase.JOINED
        cancelPendingRunnables()
        joinedGoIp = goIp
        joinedLocalIp = localIp
        Log.i(TAG, "event=p2p_joined")
        onStatus(app.getString(R.string.p2p_joined))
        // Callbacks run from a copy, so a callback that calls join or close does not change the
        // list being iterated.
        val deliveries = joinedCallbacks.toList()
        joinedCallbacks.clear()
        failCallbacks.clear()
        for (callback in deliveries) {
            callback(goIp, localIp)
        }
    }

    /**
     * Only IDLE is set here; the channel and receiver stay until close or the next join, whose
     * check for a non-null channel or receiver closes them first.
     */
    private fun fail(session: Int, reason: String) {
        if (session != sessionId) return
        if (phase == Phase.IDLE || phase == Phase.JOINED) return
        phase = Phase.IDLE
        cancelPendingRunnables()
        Log.w(TAG, "event=p2p_join_failed reason=$reason")
        val deliveries = failCallbacks.toList()
        joinedCallbacks.clear()
        failCallbacks.clear()
        for (fail in deliveries) fail(reason)
    }

    /**
     * The guard shared by every async step: same session and the exact phase that step expects.
     */
    private fun isCurrent(session: Int, expected: Phase): Boolean =
        session == sessionId && phase == expected

    private fun cancelDiscoveryLoops() {
        discoveryPulse?.let { main.removeCallbacks(it) }
        discoveryPulse = null
        peerPoll?.let { main.removeCallbacks(it) }
        peerPoll = null
    }

    /**
     * Cancels timers only; the receiver and channel are left to close.
     */
    private fun cancelPendingRunnables() {
        timeout?.let { main.removeCallbacks(it) }
        timeout = null
        prepareFallback?.let { main.removeCallbacks(it) }
        prepareFallback = null
        connectWatchdog?.let { main.removeCallbacks(it) }
        connectWatchdog = null
        cancelDiscoveryLoops()
    }

    /**
     * Takes the first interface whose name starts with "p2p" and is up, then its first IPv4
     * address that is neither loopback nor wildcard; a missing interface or any exception gives
     * null.
     */
    private fun localP2pIp(): String? =
        runCatching {
            NetworkInterface.getNetworkInterfaces().toList()
                .firstOrNull {
                    it.name.startsWith("p2p") && !it.isUp.not()
                }
                ?.inetAddresses
                ?.toList()
                ?.firstOrNull { addr ->
                    addr is Inet4Address &&
                        !addr.isLoopbackAddress &&
                        !addr.isAnyLocalAddress
                }?.hostAddress
        }.getOrNull()

    /**
     * Bumping sessionId invalidates every pending callback before teardown. Each step checks for
     * null and swallows exceptions, so repeated calls do no harm.
     */
    fun close() {
        sessionId++
        phase = Phase.IDLE
        cancelPendingRunnables()
        joinedCallbacks.clear()
        failCallbacks.clear()
        joinedGoIp = null
        joinedLocalIp = null
        receiver?.let { r ->
            receiver = null
            runCatching { app.unregisterReceiver(r) }
        }
        val m = manager
        val ch = channel
        if (m != null && ch != null) {
            // Framework requests are sent without listeners; their results are not awaited.
            runCatching { m.stopPeerDiscovery(ch, null) }
            runCatching { m.cancelConnect(ch, null) }
            runCatching { m.removeGroup(ch, null) }
        }
        runCatching { ch?.close() }
        channel = null
        targetAddr = ""
        fallbackIp = ""
    }

    /** Removes any leftover P2P group through a temporary channel, then runs [onComplete]. */
    fun removeResidualGroupThen(onComplete: () -> Unit) {
        // Same main-looper re-post as join.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { removeResidualGroupThen(onComplete) }
            return
        }
        val m = manager
        if (m == null) {
            onComplete()
            return
        }
        // finish can be reached from channel loss, the timeout, either removal result, or the info
        // callback; the flag lets only the first one run onComplete.
        val completed = AtomicBoolean(false)
        var cleanupChannel: WifiP2pManager.Channel? = null
        var timeout: Runnable? = null

        fun finish(settleMs: Long) {
            if (!completed.compareAndSet(false, true)) return
            timeout?.let { main.removeCallbacks(it) }
            cleanupChannel?.let { runCatching { it.close() } }
            // After a removal answer, onComplete waits P2P_REMOVAL_SETTLE_MS; with nothing
            // removed, or on a broken cleanup, it runs at once.
            if (settleMs > 0) main.postDelayed(onComplete, settleMs) else onComplete()
        }

        // A temporary channel separate from the join channel field, closed again in finish.
        cleanupChannel =
            m.initialize(app, Looper.getMainLooper()) {
                // The temporary cleanup channel was lost; finish without waiting.
                main.post { finish(0L) }
            }
        val ch = cleanupChannel
        if (ch == null) {
            finish(0L)
            return
        }
        // Caps the cleanup at RESIDUAL_CLEANUP_TIMEOUT_MS.
        timeout =
            Runnable {
                Log.w(TAG, "event=p2p_residual_cleanup_timeout")
                // Do not wait forever on a stuck cleanup channel.
                finish(0L)
            }.also { main.postDelayed(it, RESIDUAL_CLEANUP_TIMEOUT_MS) }
        val removeListener =
            object : WifiP2pManager.ActionListener {
                override fun onSuccess() = finish(P2P_REMOVAL_SETTLE_MS)
                override fun onFailure(reason: Int) {
                    Log.w(TAG, "event=p2p_residual_cleanup_failed reason=$reason")
                    finish(P2P_REMOVAL_SETTLE_MS)
                }
            }
        runCatching {
            m.requestConnectionInfo(ch) { info ->
                if (completed.get()) return@requestConnectionInfo
                if (info != null && info.groupFormed) {
                    m.removeGroup(ch, removeListener)
                } else {
                    finish(0L)
                }
            }
        }.onFailure {
            Log.w(TAG, "event=p2p_residual_cleanup_failed reason=${it.javaClass.simpleName}")
            finish(0L)
        }
    }

    companion object {
        private const val TAG = "AirPushP2pClient"
        /**
         * Three 12 s connect watchdogs alone take 36 s, so with discovery and retry delays the 45
         * s join limit can end a join before the last attempt's watchdog fires.
         */
        private const val JOIN_TIMEOUT_MS = 45_000L
        private const val CLEANUP_SETTLE_MS = 350L
        private const val PREPARE_FALLBACK_MS = 1_500L
        private const val DISCOVERY_RETRY_MS = 4_000L
        private const val PEER_POLL_MS = 900L
        private const val CONNECT_ATTEMPT_TIMEOUT_MS = 12_000L
        private const val CONNECT_RETRY_FALLBACK_MS = 1_800L
        private const val CONNECT_RETRY_SETTLE_MS = 900L
        private const val MAX_CONNECT_ATTEMPTS = 3
        private const val RESIDUAL_CLEANUP_TIMEOUT_MS = 3_000L
        private const val P2P_REMOVAL_SETTLE_MS = 300L
    }
}
