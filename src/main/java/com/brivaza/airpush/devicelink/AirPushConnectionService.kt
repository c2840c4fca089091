/*
 * Keeps a Bluetooth device link alive as an Android foreground service: it follows the link's
 * connection state, reconnects with a short backoff, restores a saved target after the process
 * restarts, and raises a notification for incoming transfer offers. Authority lives in companion
 * state guarded by authorityLock: each user connect or stop raises connectGeneration, and every
 * intent, coroutine and callback carries a generation and gives up once that generation is stale.
 * All work of serviceScope and authorityScope runs on one shared owner thread, so the instance
 * fields change in a fixed order. The usual sequence is beginUserConnect, then start (which sends
 * ACTION_START to startSession), then stop or stopAndAwait (which bump the generation and run
 * finishStop).
 */
package com.brivaza.airpush.devicelink

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.brivaza.airpush.core.model.ConnectionState
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.LinkTransport
import com.brivaza.airpush.domain.DevicePairingNameResult
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The instance that currently owns the session is the one held in activeService; other instances
 * that are still alive compare themselves against it and stand down.
 */
class AirPushConnectionService : Service() {
    /**
     * The SupervisorJob keeps one failing child from cancelling its siblings, and the exception
     * handler logs anything that escapes. onDestroy cancels this scope, so cleanup that must
     * outlive it goes through authorityScope on the same owner thread.
     */
    private val serviceScope = CoroutineScope(
        SupervisorJob() +
            ownerDispatcher +
            CoroutineName("airpush-service-owner") +
            ownerExceptionHandler,
    )
    /**
     * Holds the single delayed reconnect attempt; scheduleReconnect does nothing while this job is
     * active, so attempts never stack.
     */
    internal var reconnectJob: Job? = null
    /**
     * Set by invalidatePreviousSession; startSession, stopSession and a Connected state cancel it
     * so that a session which has taken over is not stopped.
     */
    internal var handoverTimeoutJob: Job? = null
    /**
     * Tracks the latest offer timeout so that rejection and consumption can clear it when they
     * cancel that same job.
     */
    internal var incomingOfferTimeoutJob: Job? = null
    /**
     * Guards pendingIncomingOffer and the attaching of its timeout job, because the companion's
     * consume and reject calls can run on any thread.
     */
    internal val incomingOfferLock = Any()
    /**
     * At most one offer waits at a time; a second transfer from the same generation is answered
     * "busy" in notifyIncomingOffer.
     */
    internal var pendingIncomingOffer: PendingIncomingOffer? = null
    internal var sessionTarget: DeviceTarget? = null
    /**
     * The generation this instance's session belongs to. isServiceOwner requires it to equal
     * connectGeneration, so a newer beginUserConnect takes ownership away at once.
     */
    internal var sessionGeneration = 0L
    /**
     * Index into RECONNECT_DELAYS_MILLIS. It rises only when a connect is actually started, and it
     * resets on Connected, on a radio-on transition and at session start.
     */
    internal var reconnectAttemptCount = 0
    internal var isForegroundStarted = false
    private var isRadioReceiverRegistered = false
    internal var isSessionActive = false
    /**
     * Volatile because the companion (beginUserConnect, finishStop) reads it from threads other
     * than the owner thread.
     */
    @Volatile internal var isDestroyed = false
    internal var isRadioAvailable = false
    /**
     * Volatile because the predicate handed to failReconnectExhausted reads it, and that predicate
     * may be evaluated outside the owner thread.
     */
    @Volatile internal var isRetryExhausted = false
    /**
     * Only decides whether the foreground notification text mentions GPS; gpsStreamingShareId
     * records which share raised the location foreground type.
     */
    private var isGpsStreamingActive = false
    private var gpsStreamingShareId = 0L
    /**
     * Runs on the main thread and only filters the broadcast; the state change itself is handed to
     * serviceScope so that it is ordered with all other session work. An instance that is
     * destroyed or no longer active ignores the broadcast.
     */
    private val radioReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (isDestroyed || activeService !== this@AirPushConnectionService) return
            if (intent?.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            serviceScope.launch { handleRadioState(state) }
        }
    }
    /**
     * Only "recv_offer" messages that arrive while the app is in the background become
     * notifications. The generation, arrival time and reply sender are captured at once, before
     * the hop to the owner thread, so that the timeout counts from arrival and a generation change
     * in between is detected. The message is copied so that later changes to the caller's object
     * cannot alter the offer.
     */
    private val deviceLinkListener = object : AirPushDeviceLink.Listener {
        override fun onStateChanged(status: String) = Unit
        override fun onUnavailable() = Unit
        override fun onMessage(message: JSONObject) {
            if (message.optString("t") != "recv_offer" || isAppInForeground) return
            val generation = currentConnectGeneration()
            val receivedAt = SystemClock.elapsedRealtime()
            val sendToOrigin = AirPushDeviceLink.captureSender() ?: return
            val offer = JSONObject(message.toString())
            serviceScope.launch {
                notifyIncomingOffer(offer, generation, receivedAt, sendToOrigin)
            }
        }
    }

    /**
     * Claims activeService before any asynchronous setup, so the identity checks in the receiver
     * and in the coroutines below already see this instance.
     */
    override fun onCreate() {
        super.onCreate()
        synchronized(authorityLock) { activeService = this }
        AirPushDeviceLink.initialize(applicationContext)
        AirPushDeviceLink.attach(deviceLinkListener)
        serviceScope.launch {
            if (isDestroyed || activeService !== this@AirPushConnectionService) return@launch
            // Channel creation and the first radio reading run on the owner thread, ahead of any
            // session start that is queued behind them.
            createNotificationChannel()
            isRadioAvailable = readRadioAvailable()
            try {
                // The receiver is exported because ACTION_STATE_CHANGED is sent by the system.
                ContextCompat.registerReceiver(
                    applicationContext,
                    radioReceiver,
                    IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                    ContextCompat.RECEIVER_EXPORTED,
                )
                isRadioReceiverRegistered = true
                // onDestroy may run on the main thread while registration is under way. If its
                // release step ran before the flag was set, it found nothing to release, so this
                // re-check releases the receiver instead.
                if (isDestroyed || activeService !== this@AirPushConnectionService) {
                    releaseRadioReceiver()
                }
            } catch (error: Exception) {
                logFailure("register_radio_receiver", error)
            }
        }
        // Maps every link state to the notification and the reconnect policy. A Connected state
        // clears backoff and exhaustion and cancels any pending handover stop. A Disconnected
        // state always asks for a reconnect. A Failed state asks only when it allows a retry and
        // is not an exhaustion notice left over from an earlier round.
        serviceScope.launch {
            AirPushDeviceLink.connectionState.collect { state ->
                when (state) {
                    is ConnectionState.Connected -> {
                        isRetryExhausted = false
                        reconnectAttemptCount = 0
                        handoverTimeoutJob?.cancel()
                        handoverTimeoutJob = null
                        reconnectJob?.cancel()
                        reconnectJob = null
                        updateNotification(state)
                    }
                    is ConnectionState.Connecting -> updateNotification(state)
                    is ConnectionState.Failed -> {
                        // The notification is refreshed before the ignore check, so even an
                        // ignored failure updates the status text.
                        updateNotification(state)
                        if (shouldIgnoreExhaustedFailure(state)) {
                            return@collect
                        }
                        if (state.canRetry) scheduleReconnect()
                    }
                    ConnectionState.Disconnected -> {
                        updateNotification(state)
                        scheduleReconnect()
                    }
                }
            }
        }
    }

    /**
     * The intent is read on the main thread, and all decisions run on the owner thread. A missing
     * extra yields INVALID_GENERATION, -1, which never equals connectGeneration: that value starts
     * at elapsedRealtimeNanos and only increases.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        val generation = intent?.getLongExtra(EXTRA_OWNER_GENERATION, INVALID_GENERATION)
        serviceScope.launch {
            if (isDestroyed) return@launch
            when (action) {
                ACTION_START -> {
                    // ACTION_START is accepted only when the generation is still current, the
                    // intent's target is the user's selection, and the link reports that exact
                    // device as connected. Otherwise the start counts as unconfirmed.
                    if (generation == null || !isConnectGenerationCurrent(generation)) {
                        logIgnored("start", "stale_owner")
                        // A rejected start still has to enter the foreground once, unless a live
                        // session already holds this service.
                        if (!isSessionActive) stopUnconfirmedStart(startId)
                        return@launch
                    }
                    // The intent cannot be null here, because a non-null generation implies that
                    // it was read from an intent.
                    val target = targetFromIntent(requireNotNull(intent))
                    if (
                        target == null ||
                        !matchesSelectedTarget(target, generation) ||
                        !isActuallyConnectedTarget(target)
                    ) {
                        logIgnored("start", "target_not_confirmed")
                        if (!isSessionActive) stopUnconfirmedStart(startId)
                        return@launch
                    }
                    startSession(target, generation)
                }
                ACTION_DISCONNECT -> {
                    if (generation == null || !isOwnerGenerationCurrent(generation)) {
                        logIgnored("disconnect", "stale_owner")
                        return@launch
                    }
                    // After a user stop the generation is already reserved, so only this session
                    // is torn down; otherwise stopAndAwait first reserves a new stop generation.
                    // Both paths end in stopSession.
                    if (userSessionSuppressed) stopSession(generation) else stopAndAwait(applicationContext)
                }
                ACTION_REJECT_INCOMING -> {
                    // Uses the owner check rather than the connect check, so a rejection tapped
                    // after a user stop is still honoured for that same generation.
                    if (generation != null && isOwnerGenerationCurrent(generation)) {
                        rejectPendingIncomingOffer(intent?.getStringExtra(EXTRA_TRANSFER_ID), "user_rejected")
                    }
                }
                else -> restoreSession(startId)
            }
        }
        // A null action (for example a sticky restart with a null intent) falls into the else
        // branch and goes to restoreSession. START_NOT_STICKY after a user stop keeps the system
        // from recreating the service against the user's choice.
        return if (userSessionSuppressed) Service.START_NOT_STICKY else Service.START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Set first, so the receiver, the command handlers and the exhaustion predicate bail out
        // from now on.
        isDestroyed = true
        serviceScope.cancel()
        AirPushDeviceLink.detach(deviceLinkListener)
        // Closes the GPS request only if this instance applied it; a request that still waits for
        // another instance stays pending.
        synchronized(authorityLock) {
            gpsStreamingRequest
                ?.takeIf { it.serviceOwner === this }
                ?.also { gpsStreamingRequest = null }
        }?.close()
        // Only clears activeService when it still points here, so a newer instance that took over
        // keeps its claim.
        val wasActiveService = synchronized(authorityLock) {
            if (activeService === this) {
                activeService = null
                true
            } else {
                false
            }
        }
        // Runs on authorityScope because serviceScope is already cancelled; the shared owner
        // thread orders it after any serviceScope block that is still running.
        authorityScope.launch {
            releaseRadioReceiver()
            reconnectJob?.cancel()
            handoverTimeoutJob?.cancel()
            incomingOfferTimeoutJob?.cancel()
            // A pending offer gets an explicit "service_stopped" rejection, so the sender is not
            // left waiting for the timeout.
            rejectPendingIncomingOffer(null, "service_stopped")
            // Background mode is switched off only if this was the active instance, no replacement
            // has appeared, and its generation is still current. Otherwise a newer session would
            // lose background mode.
            if (
                wasActiveService &&
                activeService == null &&
                isOwnerGenerationCurrent(sessionGeneration)
            ) {
                AirPushDeviceLink.setBackgroundSession(false)
                getSystemService(NotificationManager::class.java)?.cancel(INCOMING_NOTIFICATION_ID)
            }
        }
        super.onDestroy()
    }

    /**
     * A start request that arrived through startForegroundService must still enter the foreground
     * once before the service stops itself.
     */
    private fun stopUnconfirmedStart(startId: Int) {
        try {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                buildNotification(AirPushDeviceLink.connectionState.value),
                foregroundServiceType(locationForeground = false),
            )
            // STOP_FOREGROUND_REMOVE takes the placeholder notification down straight away, since
            // no session will use it.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        } catch (error: Exception) {
            logFailure("start_foreground", error)
        }
        // The flag is reset even when startForeground threw, so updateNotification cannot post for
        // a stopped service.
        isForegroundStarted = false
        stopSelf(startId)
    }

    /**
     * The flag is cleared before unregistering, so a second call is a no-op even if the first
     * unregister threw.
     */
    private fun releaseRadioReceiver() {
        if (!isRadioReceiverRegistered) return
        isRadioReceiverRegistered = false
        try {
            applicationContext.unregisterReceiver(radioReceiver)
        } catch (error: Exception) {
            logFailure("unregister_radio_receiver", error)
        }
    }

    /**
     * The checks run before any field changes: a stale generation or a target that does not match
     * leaves the state untouched. acceptConfirmedTarget then makes the confirmed target the
     * selection. The session fields are set before startForeground, because the disconnect action
     * in buildNotification embeds sessionGeneration.
     */
    private fun startSession(target: DeviceTarget, generation: Long) {
        if (activeService !== this || !isConnectGenerationCurrent(generation)) return
        if (!acceptConfirmedTarget(target, generation)) return
        // Cancels the stop that invalidatePreviousSession scheduled, since this new session is the
        // handover it was waiting for.
        handoverTimeoutJob?.cancel()
        handoverTimeoutJob = null
        isRadioAvailable = readRadioAvailable()
        sessionGeneration = generation
        sessionTarget = target
        isSessionActive = true
        isRetryExhausted = false
        // On failure, startForegroundSafely has already ended the session and stopped the service,
        // so nothing further is enabled.
        if (!startForegroundSafely(AirPushDeviceLink.connectionState.value)) return
        AirPushDeviceLink.setBackgroundSession(true)
        // Persists the target for restore; saveTarget also decides whether restore authorization
        // becomes valid again.
        saveTarget(target, generation)
        reconnectJob?.cancel()
        reconnectJob = null
        reconnectAttemptCount = 0
        applyPendingGpsStreaming()
    }

    /**
     * Handles a sticky restart or an unknown action by resuming the saved target without any user
     * step. It stops early in each of these cases: after a user stop, when restore was revoked,
     * when permissions or consent are missing, when no active session was saved, or when the saved
     * target lacks a stable device id.
     */
    private fun restoreSession(startId: Int) {
        if (userSessionSuppressed || isRestoreAuthorizationRevoked || isDestroyed) {
            stopSelf(startId)
            return
        }
        val preferences = preferences()
        val target = savedTarget()
        if (!hasBluetoothReconnectAuthorization(target)) {
            // A process-wide flag: scheduleReconnect and saveTarget refuse to work until
            // beginUserConnect clears it.
            isBluetoothPermissionRestoreBlocked = true
            // disableRestore throws when its commit fails; that failure is logged here so the
            // service still stops.
            try {
                disableRestore(applicationContext)
            } catch (error: Throwable) {
                Log.w(TAG, "event=connection_restore_rejected error_type=${error::class.java.simpleName}")
            }
            stopSelf(startId)
            return
        }
        if (!preferences.getBoolean(KEY_SESSION_ACTIVE, false)) {
            if (!isSessionActive) stopSelf(startId)
            return
        }
        // Without a stable device id a saved address alone is not enough to resume, so restore is
        // switched off.
        if (target == null || target.deviceId.validDeviceId() == null) {
            try {
                disableRestore(applicationContext)
            } finally {
                if (!isSessionActive) stopSelf(startId)
            }
            return
        }
        // When nothing is selected, the saved target claims a fresh generation. When a selection
        // exists, the restore may only join it if the saved target matches it; otherwise
        // generation is null and nothing resumes.
        val generation = synchronized(authorityLock) {
            if (userSessionSuppressed || isRestoreAuthorizationRevoked) {
                null
            } else if (userSelectedTarget == null) {
                connectGeneration += 1
                userSelectedTarget = target
                connectGeneration
            } else {
                connectGeneration.takeIf { matchesSelectedTarget(target, it) }
            }
        }
        if (generation == null) {
            if (!isSessionActive) stopSelf(startId)
            return
        }
        sessionGeneration = generation
        sessionTarget = target
        isSessionActive = true
        reconnectAttemptCount = 0
        isRetryExhausted = false
        if (!startForegroundSafely(AirPushDeviceLink.connectionState.value)) return
        AirPushDeviceLink.setBackgroundSession(true)
        applyPendingGpsStreaming()
        // After a restart the link is not connected, so the first backoff attempt is scheduled
        // right away.
        scheduleReconnect()
    }

    /**
     * isSessionActive is cleared first, so the collector's Disconnected handling cannot schedule a
     * reconnect during teardown.
     */
    private suspend fun stopSession(generation: Long) {
        if (!isOwnerGenerationCurrent(generation) || activeService !== this) return
        isSessionActive = false
        handoverTimeoutJob?.cancel()
        handoverTimeoutJob = null
        reconnectJob?.cancel()
        reconnectJob = null
        rejectPendingIncomingOffer(null, "connection_stopped")
        AirPushDeviceLink.setBackgroundSession(false)
        performDisconnect(generation)
        // performDisconnect can suspend in the handler; if a new connect took the generation
        // meanwhile, the service keeps running for it.
        if (isOwnerGenerationCurrent(generation) && activeService === this) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            isForegroundStarted = false
            stopSelf()
        }
    }

    /**
     * Called by beginUserConnect with the new generation. It drops the old session's foreground
     * and background mode but keeps the process alive for up to HANDOVER_TIMEOUT_MILLIS (25 s), so
     * startSession for the new generation can reuse this instance.
     */
    internal fun invalidatePreviousSession(generation: Long) {
        if (!isOwnerGenerationCurrent(generation)) return
        isSessionActive = false
        reconnectJob?.cancel()
        reconnectJob = null
        reconnectAttemptCount = 0
        isRetryExhausted = false
        AirPushDeviceLink.setBackgroundSession(false)
        if (isForegroundStarted) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            isForegroundStarted = false
        }
        handoverTimeoutJob?.cancel()
        handoverTimeoutJob = serviceScope.launch {
            // Stop the service when no new session takes over in time.
            delay(HANDOVER_TIMEOUT_MILLIS)
            if (
                isOwnerGenerationCurrent(generation) &&
                !isSessionActive &&
                activeService === this@AirPushConnectionService
            ) {
                stopSelf()
            }
        }
    }

    /**
     * Schedules one delayed connect per call; each later Disconnected, or Failed with retry
     * allowed, calls again for the next step. Worked example: attempts use 2 s, 5 s and 10 s. At
     * the fourth call, reconnectAttemptCount is 3, which is not below the table size of 3, so
     * retries are marked exhausted.
     */
    internal fun scheduleReconnect() {
        val target = sessionTarget ?: return
        val generation = sessionGeneration
        if (
            !isServiceOwner(generation) ||
            !isRadioAvailable ||
            isBluetoothPermissionRestoreBlocked ||
            !hasBluetoothReconnectAuthorization(target) ||
            AirPushDeviceLink.isConnected() ||
            AirPushDeviceLink.isConnecting() ||
            reconnectJob?.isActive == true ||
            isRetryExhausted
        ) {
            return
        }
        if (reconnectAttemptCount >= RECONNECT_DELAYS_MILLIS.size) {
            isRetryExhausted = true
            // The predicate tells the link whether the exhaustion still applies: it stays true
            // only while this instance is alive and active, its generation is current, and no
            // reset has cleared isRetryExhausted.
            AirPushDeviceLink.failReconnectExhausted(target) {
                isRetryExhausted && !isDestroyed &&
                    activeService === this@AirPushConnectionService &&
                    isConnectGenerationCurrent(generation)
            }
            updateNotification(AirPushDeviceLink.connectionState.value)
            return
        }
        val delayMillis = RECONNECT_DELAYS_MILLIS[reconnectAttemptCount]
        reconnectJob = serviceScope.launch {
            // Ownership and link state are checked again after the delay, since the user or the
            // link may have acted while it waited.
            delay(delayMillis)
            if (
                !isServiceOwner(generation) ||
                AirPushDeviceLink.isConnected() ||
                AirPushDeviceLink.isConnecting()
            ) {
                return@launch
            }
            // The count rises only when a connect really starts, so a skipped attempt does not use
            // up a backoff step.
            reconnectAttemptCount += 1
            AirPushDeviceLink.connect(applicationContext, target)
        }
    }

    /**
     * A "bluetooth_reconnect_exhausted" failure that arrives after exhaustion was reset (for
     * example by a radio-on transition) belongs to an earlier round, so the collector skips its
     * retry logic.
     */
    internal fun shouldIgnoreExhaustedFailure(state: ConnectionState.Failed): Boolean =
        state.errorCode == "bluetooth_reconnect_exhausted" && !isRetryExhausted

    /**
     * STATE_ON acts only on a transition from unavailable, which gives a fresh backoff round.
     * TURNING_OFF and OFF cancel the pending attempt and close the link only while this instance
     * owns the session. Other states, such as TURNING_ON, change nothing.
     */
    internal fun handleRadioState(state: Int) {
        when (state) {
            BluetoothAdapter.STATE_ON -> {
                if (!isRadioAvailable) {
                    isRadioAvailable = true
                    reconnectAttemptCount = 0
                    isRetryExhausted = false
                    if (isServiceOwner(sessionGeneration)) {
                        scheduleReconnect()
                    }
                }
            }
            BluetoothAdapter.STATE_TURNING_OFF,
            BluetoothAdapter.STATE_OFF -> {
                isRadioAvailable = false
                reconnectJob?.cancel()
                reconnectJob = null
                if (isServiceOwner(sessionGeneration)) {
                    AirPushDeviceLink.close()
                    Log.i(TAG, "event=bluetooth_radio_unavailable action=close_control")
                }
            }
        }
    }

    /**
     * Missing BluetoothManager or adapter services, or an exception while reading, all count as
     * radio off.
     */
    private fun readRadioAvailable(): Boolean = try {
        getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true
    } catch (error: Exception) {
        logFailure("read_radio_state", error)
        false
    }

    /**
     * All five conditions must hold. For example, just after beginUserConnect raises
     * connectGeneration, sessionGeneration no longer matches, so this is false until startSession
     * adopts the new value.
     */
    internal fun isServiceOwner(generation: Long): Boolean =
        !isDestroyed &&
            isSessionActive &&
            activeService === this &&
            sessionGeneration == generation &&
            isConnectGenerationCurrent(generation)

    /**
     * The GPS flags are reset because this call enters the foreground with the connected-device
     * type only; applyPendingGpsStreaming adds location again afterwards. A failure ends the
     * session and stops the service, and the caller must return.
     */
    private fun startForegroundSafely(state: ConnectionState): Boolean {
        isGpsStreamingActive = false
        gpsStreamingShareId = 0L
        return try {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                buildNotification(state),
                foregroundServiceType(locationForeground = false),
            )
            isForegroundStarted = true
            true
        } catch (error: Exception) {
            logFailure("start_foreground", error)
            isSessionActive = false
            AirPushDeviceLink.setBackgroundSession(false)
            stopSelf()
            false
        }
    }

    /**
     * Returns a bitmask: the connected-device type, plus the location type when GPS streaming is
     * active.
     */
    private fun foregroundServiceType(locationForeground: Boolean): Int {
        var type = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        if (locationForeground) type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        return type
    }

    /**
     * The request must be current before it is applied. Setting serviceOwner lets stopGpsStreaming
     * and onDestroy find the instance that raised the location type. isGpsStreamingActive is set
     * before startForeground so the rebuilt notification already mentions GPS.
     */
    internal fun applyPendingGpsStreaming() {
        if (!isServiceOwner(sessionGeneration) || !isForegroundStarted) return
        val request = gpsStreamingRequest ?: return
        if (!request.isCurrent()) {
            finishGpsStreamingRequest(request)
            clearGpsForeground(request.shareId)
            return
        }
        request.serviceOwner = this
        try {
            isGpsStreamingActive = true
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                buildNotification(AirPushDeviceLink.connectionState.value),
                foregroundServiceType(locationForeground = true),
            )
        } catch (error: Exception) {
            isGpsStreamingActive = false
            gpsStreamingShareId = 0L
            logFailure("gps_foreground", error)
            finishGpsStreamingRequest(request)
            return
        }
        gpsStreamingShareId = request.shareId
        // The request can be replaced from another thread and isCurrent is external, so everything
        // is checked again after the foreground change. reportApplied returns false for a request
        // that was closed meanwhile. Any failure here clears the request and drops the location
        // type again.
        if (
            !isServiceOwner(sessionGeneration) ||
            !isForegroundStarted ||
            gpsStreamingRequest !== request ||
            !request.isCurrent() ||
            !request.reportApplied()
        ) {
            finishGpsStreamingRequest(request)
            clearGpsForeground(request.shareId)
        }
    }

    /**
     * Only acts for the share that raised the location type. For example, stopping share 7 while
     * share 8 is applied changes nothing. The flags are cleared even when this instance no longer
     * owns a session, but the foreground is re-entered without location only while it still does.
     */
    internal fun clearGpsForeground(shareId: Long) {
        if (gpsStreamingShareId != shareId) return
        gpsStreamingShareId = 0L
        isGpsStreamingActive = false
        if (!isServiceOwner(sessionGeneration) || !isForegroundStarted) return
        try {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                buildNotification(AirPushDeviceLink.connectionState.value),
                foregroundServiceType(locationForeground = false),
            )
        } catch (error: Exception) {
            logFailure("gps_foreground_clear", error)
        }
    }

    /**
     * Posts only while this instance holds the foreground, so a stale instance cannot bring back a
     * notification.
     */
    internal fun updateNotification(state: ConnectionState) {
        if (!isForegroundStarted || activeService !== this) return
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification(state))
    }

    /**
     * Offers without a transfer id "tid" are dropped. If the same generation already has a
     * different transfer pending, the new one is answered "busy". If the same tid is delivered
     * again, it replaces the pending copy but keeps the first arrival time, so the deadline does
     * not move. An offer from another generation is replaced.
     */
    internal fun notifyIncomingOffer(
        message: JSONObject,
        ownerGeneration: Long,
        receivedAt: Long,
        sendToOrigin: (JSONObject) -> Boolean,
    ) {
        val transferId = message.optString("tid").takeIf { it.isNotBlank() } ?: return
        if (!isServiceOwner(ownerGeneration)) return
        var timeoutScheduled = false
        val pending = synchronized(incomingOfferLock) {
            val current = pendingIncomingOffer
            if (
                current?.ownerGeneration == ownerGeneration &&
                current.message.optString("tid") != transferId
            ) {
                null
            } else {
                current?.timeoutJob?.cancel()
                PendingIncomingOffer(
                    message = JSONObject(message.toString()),
                    receivedAtElapsedMillis = current
                        ?.takeIf {
                            it.ownerGeneration == ownerGeneration &&
                                it.message.optString("tid") == transferId
                        }
                        ?.receivedAtElapsedMillis
                        ?: receivedAt,
                    ownerGeneration = ownerGeneration,
                    sendToOrigin = sendToOrigin,
                ).also { pendingIncomingOffer = it }
            }
        }
        if (pending == null) {
            sendToOrigin(recvReject(transferId, "busy"))
            return
        }
        // Worked example: an offer received at 100_000 ms gets a deadline of 130_000 ms; scheduled
        // at 105_000 ms, it waits 25_000 ms. A repeat of the same tid at 120_000 ms still expires
        // at 130_000 ms.
        val deadline = pending.receivedAtElapsedMillis + INCOMING_OFFER_TIMEOUT_MILLIS
        // The job starts lazily, so it cannot fire before it has been attached to its offer under
        // the lock.
        val timeoutJob = serviceScope.launch(start = CoroutineStart.LAZY) {
            delay((deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
            // The offer expires only if it is still the same pending object, so an offer already
            // consumed or rejected gets no timeout rejection.
            val isExpired = synchronized(incomingOfferLock) {
                (pendingIncomingOffer === pending).also { if (it) pendingIncomingOffer = null }
            }
            if (isExpired) finishRejectedOffer(pending, "timeout")
        }
        synchronized(incomingOfferLock) {
            if (pendingIncomingOffer === pending) {
                pending.timeoutJob = timeoutJob
                timeoutScheduled = true
            }
        }
        // If the offer was taken or replaced between the two locked sections, its timer is dropped
        // and no notification is shown.
        if (!timeoutScheduled) {
            timeoutJob.cancel()
            return
        }
        incomingOfferTimeoutJob = timeoutJob
        timeoutJob.start()
        val manager = getSystemService(NotificationManager::class.java)
        manager?.notify(INCOMING_NOTIFICATION_ID, buildIncomingOfferNotification(message))
    }

    /**
     * Adds up the "size" fields of "files", clamping each to at least 0, and counts the files; if
     * "files" is missing, both are 0. For example, sizes 1500 and -3 give 1500 bytes, shown as
     * "1.5 KB". The reject action carries the tid and sessionGeneration, so onStartCommand ignores
     * it after a generation change.
     */
    private fun buildIncomingOfferNotification(message: JSONObject): Notification {
        val transferId = message.optString("tid")
        val files = message.optJSONArray("files")
        var totalBytes = 0L
        val fileCount = files?.length() ?: 0
        for (index in 0 until fileCount) {
            val file = files?.optJSONObject(index)
            totalBytes += (file?.optLong("size", 0L) ?: 0L).coerceAtLeast(0)
        }
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            ?: Intent(Intent.ACTION_MAIN).setPackage(packageName)
        val openPendingIntent = PendingIntent.getActivity(
            this,
            REQUEST_ACCEPT_INCOMING,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val rejectPendingIntent = PendingIntent.getService(
            this,
            REQUEST_REJECT_INCOMING,
            Intent(this, AirPushConnectionService::class.java)
                .setAction(ACTION_REJECT_INCOMING)
                .putExtra(EXTRA_TRANSFER_ID, transferId)
                .putExtra(EXTRA_OWNER_GENERATION, sessionGeneration),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(getString(R.string.device_link_incoming_title))
            .setContentText(
                getString(R.string.device_link_incoming_summary, fileCount, formatBytes(totalBytes)),
            )
            .setContentIntent(openPendingIntent)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .addAction(0, getString(R.string.device_link_incoming_review), openPendingIntent)
            .addAction(0, getString(R.string.device_link_incoming_reject), rejectPendingIntent)
            .build()
    }

    /**
     * Takes the pending offer whatever its tid, then cancels its timer and notification on the
     * owner thread. If the generation went stale or the service is being destroyed, it returns
     * null after the offer has already been removed.
     */
    private fun consumePendingIncomingOfferInternal(): IncomingOfferSnapshot? {
        val pending = takePendingIncomingOffer(null) ?: return null
        serviceScope.launch {
            pending.timeoutJob?.cancel()
            if (incomingOfferTimeoutJob === pending.timeoutJob) incomingOfferTimeoutJob = null
            getSystemService(NotificationManager::class.java)?.cancel(INCOMING_NOTIFICATION_ID)
        }
        if (!isConnectGenerationCurrent(pending.ownerGeneration) || isDestroyed) return null
        return IncomingOfferSnapshot(
            message = pending.message,
            receivedAtElapsedMillis = pending.receivedAtElapsedMillis,
            ownerGeneration = pending.ownerGeneration,
            sendToOrigin = pending.sendToOrigin,
        )
    }

    /**
     * A null or blank expected id matches any pending offer; otherwise the tid must be equal, and
     * the offer is left in place when it differs.
     */
    private fun takePendingIncomingOffer(expectedTransferId: String?): PendingIncomingOffer? {
        synchronized(incomingOfferLock) {
            val current = pendingIncomingOffer ?: return null
            val expected = expectedTransferId?.takeIf { it.isNotBlank() }
            if (expected != null && current.message.optString("tid") != expected) return null
            pendingIncomingOffer = null
            return current
        }
    }

    internal fun rejectPendingIncomingOffer(expectedTransferId: String?, reason: String) {
        val pending = takePendingIncomingOffer(expectedTransferId) ?: return
        finishRejectedOffer(pending, reason)
    }

    /**
     * The incoming notification is cancelled only when no newer offer is pending, so a
     * replacement's notification stays visible. The rejection is sent through the sender captured
     * with the offer.
     */
    internal fun finishRejectedOffer(pending: PendingIncomingOffer, reason: String) {
        pending.timeoutJob?.cancel()
        if (incomingOfferTimeoutJob === pending.timeoutJob) incomingOfferTimeoutJob = null
        val hasPendingOffer = synchronized(incomingOfferLock) { pendingIncomingOffer != null }
        if (activeService === this && !hasPendingOffer) {
            getSystemService(NotificationManager::class.java)?.cancel(INCOMING_NOTIFICATION_ID)
        }
        pending.sendToOrigin(
            recvReject(pending.message.optString("tid"), reason),
        )
    }

    /**
     * Builds the reject reply: "v" is 1, "t" is "recv_reject", and "tid" and "reason" echo the
     * transfer and the cause.
     */
    internal fun recvReject(transferId: String, reason: String): JSONObject =
        JSONObject().put("v", 1).put("t", "recv_reject")
            .put("tid", transferId).put("reason", reason)

    /**
     * Uses binary units and one decimal place, with Locale.US so the decimal mark is a dot. For
     * example, 1_572_864 gives "1.5 MB" and 1023 gives "1023 B".
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes >= 1_073_741_824L -> String.format(Locale.US, "%.1f GB", bytes / 1_073_741_824.0)
        bytes >= 1_048_576L -> String.format(Locale.US, "%.1f MB", bytes / 1_048_576.0)
        bytes >= 1_024L -> String.format(Locale.US, "%.1f KB", bytes / 1_024.0)
        else -> "$bytes B"
    }

    /**
     * Each PendingIntent has its own request code, so the open and disconnect intents do not
     * overwrite each other. FLAG_UPDATE_CURRENT refreshes the generation extra on every rebuild.
     * While retries are exhausted, a retryable failure or a disconnect shows the paused text
     * instead of reconnecting.
     */
    private fun buildNotification(state: ConnectionState): Notification {
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            ?: Intent(Intent.ACTION_MAIN).setPackage(packageName)
        val openPendingIntent = PendingIntent.getActivity(
            this,
            REQUEST_OPEN,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val disconnectPendingIntent = PendingIntent.getService(
            this,
            REQUEST_DISCONNECT,
            Intent(this, AirPushConnectionService::class.java)
                .setAction(ACTION_DISCONNECT)
                .putExtra(EXTRA_OWNER_GENERATION, sessionGeneration),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val status = when (state) {
            is ConnectionState.Connected -> getString(
                R.string.device_link_notification_connected,
                state.target.displayName,
            )
            is ConnectionState.Connecting -> getString(R.string.device_link_notification_connecting)
            is ConnectionState.Failed -> if (state.canRetry && !isRetryExhausted) {
                getString(R.string.device_link_notification_reconnecting)
            } else {
                getString(R.string.device_link_notification_reconnect_paused)
            }
            ConnectionState.Disconnected -> if (isRetryExhausted) {
                getString(R.string.device_link_notification_reconnect_paused)
            } else {
                getString(R.string.device_link_notification_reconnecting)
            }
        }
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle(getString(R.string.device_link_notification_title))
            .setContentText(
                if (isGpsStreamingActive) {
                    getString(R.string.device_link_notification_connected_with_gps, status)
                } else {
                    status
                },
            )
            .setContentIntent(openPendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .addAction(0, getString(R.string.device_link_notification_open), openPendingIntent)
            .addAction(
                0,
                getString(R.string.device_link_notification_disconnect),
                disconnectPendingIntent,
            )
            .build()
    }

    /**
     * IMPORTANCE_LOW keeps the ongoing status and offer notifications silent on this channel.
     */
    private fun createNotificationChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                getString(R.string.device_link_notification_channel),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
    }

    /**
     * Requires the runtime permissions and a stored consent. The manual-restart preference blocks
     * reconnecting only before Android 12 (API 31) or for transports other than classic. For
     * example, a classic target on Android 12 still reconnects with that preference set.
     */
    internal fun hasBluetoothReconnectAuthorization(target: DeviceTarget?): Boolean {
        val privacyPreferences = getSharedPreferences(PERMISSION_PREFERENCE_NAME, Context.MODE_PRIVATE)
        val requiresManualRestart = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            target?.transport != LinkTransport.BLUETOOTH_CLASSIC
        return hasBluetoothPermissions(target) &&
            privacyPreferences.getBoolean(KEY_BLUETOOTH_CONSENT, false) &&
            (!requiresManualRestart || !privacyPreferences.getBoolean(KEY_BLUETOOTH_MANUAL_RESTART, false))
    }

    /**
     * Before Android 12, fine location covers Bluetooth use; from Android 12 on, classic needs
     * only BLUETOOTH_CONNECT, and other transports also need BLUETOOTH_SCAN.
     */
    private fun hasBluetoothPermissions(target: DeviceTarget?): Boolean {
        val requiredPermissions = when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ->
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            target?.transport == LinkTransport.BLUETOOTH_CLASSIC ->
                arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
            else -> arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
            )
        }
        return requiredPermissions.all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Writes the restore record for the confirmed target. The generation is checked before and
     * after the pairing-name lookup, because the selection can change in between.
     * KEY_SESSION_ACTIVE is true only when the target has a stable device id.
     */
    internal fun saveTarget(target: DeviceTarget, generation: Long) {
        if (isBluetoothPermissionRestoreBlocked) return
        if (!isConnectGenerationCurrent(generation) || !matchesSelectedTarget(target, generation)) {
            return
        }
        val hasStableIdentity = target.deviceId.validDeviceId() != null
        val preferences = preferences()
        val sameSavedTarget = preferences.getString(KEY_TARGET_ADDRESS, null)
            ?.equals(target.address, ignoreCase = true) == true &&
            preferences.getString(KEY_TARGET_TRANSPORT, null) == target.transport.name &&
            preferences.getString(KEY_TARGET_DEVICE_ID, null).validDeviceId() ==
            target.deviceId.validDeviceId()
        // A previously saved name is reused only when address, transport and device id all match
        // the stored record, so another device's name is never carried over.
        val fallbackName = preferences.getString(KEY_TARGET_NAME, null)
            .takeIf { sameSavedTarget }
        val pairedName = when (
            val pairingState = AirPushDeviceLink.pairedDeviceName(applicationContext, target.address)
        ) {
            is DevicePairingNameResult.Bonded -> pairingState.name?.takeIf { it.isNotBlank() } ?: fallbackName
            // An unpaired device gets no stored name, while an unavailable lookup keeps the
            // fallback.
            DevicePairingNameResult.Unpaired -> null
            DevicePairingNameResult.Unavailable -> fallbackName
        }
        if (!isConnectGenerationCurrent(generation) || !matchesSelectedTarget(target, generation)) return
        val isSaved = preferences.edit()
            .putBoolean(KEY_SESSION_ACTIVE, hasStableIdentity)
            .putString(KEY_TARGET_ADDRESS, target.address)
            .putString(KEY_TARGET_NAME, pairedName)
            .putString(KEY_TARGET_TRANSPORT, target.transport.name)
            .putString(KEY_TARGET_DEVICE_ID, target.deviceId.validDeviceId())
            .putString(KEY_TARGET_CLASSIC_ADDRESS, target.classicFallbackAddress)
            .putBoolean(KEY_TARGET_LEGACY_ALLOWED, target.isLegacyIdentityAllowed)
            .commit()
        if (!isSaved) {
            Log.w(TAG, "event=connection_preferences_failed operation=save_target")
        }
        // Restore becomes valid again only after a successful save with a stable identity;
        // beginUserConnect had revoked it until this point.
        synchronized(authorityLock) {
            if (isConnectGenerationCurrent(generation)) {
                isRestoreAuthorizationRevoked = !isSaved || !hasStableIdentity
            }
        }
        // If the generation changed during the commit, the record just written is switched off
        // again.
        if (!isConnectGenerationCurrent(generation)) disableRestore(applicationContext)
    }

    /**
     * Rebuilds the target from the stored record, returning null for a malformed address or an
     * unsupported transport. The stored name is refreshed when the pairing name has changed, and
     * an invalid classic fallback address is dropped.
     */
    private fun savedTarget(): DeviceTarget? {
        val preferences = preferences()
        val address = preferences.getString(KEY_TARGET_ADDRESS, null).orEmpty()
        if (!BluetoothAdapter.checkBluetoothAddress(address)) return null
        val transport = runCatching {
            LinkTransport.valueOf(preferences.getString(KEY_TARGET_TRANSPORT, null).orEmpty())
        }.getOrElse { return null }
        if (
            transport != LinkTransport.BLUETOOTH_LOW_ENERGY &&
            transport != LinkTransport.BLUETOOTH_CLASSIC
        ) {
            return null
        }
        val previousPairedName = preferences.getString(KEY_TARGET_NAME, null)
        val pairedName = when (val pairingState = AirPushDeviceLink.pairedDeviceName(applicationContext, address)) {
            is DevicePairingNameResult.Bonded ->
                pairingState.name?.takeIf { it.isNotBlank() } ?: previousPairedName
            DevicePairingNameResult.Unpaired -> null
            DevicePairingNameResult.Unavailable -> previousPairedName
        }
        if (
            previousPairedName != pairedName &&
            !preferences.edit().putString(KEY_TARGET_NAME, pairedName).commit()
        ) {
            Log.w(TAG, "event=connection_preferences_failed operation=update_paired_name")
        }
        val displayName = pairedName.orEmpty()
        val stableIdentity = preferences.getString(KEY_TARGET_DEVICE_ID, null).validDeviceId()
        val classicFallback = preferences.getString(KEY_TARGET_CLASSIC_ADDRESS, null)
            ?.takeIf { BluetoothAdapter.checkBluetoothAddress(it) }
        return DeviceTarget(
            address = address,
            displayName = displayName,
            transport = transport,
            deviceId = stableIdentity,
            classicFallbackAddress = classicFallback,
            isLegacyIdentityAllowed = preferences.getBoolean(KEY_TARGET_LEGACY_ALLOWED, false),
        )
    }

    private fun preferences() =
        getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)

    /**
     * The timeout job is kept outside the constructor, so it is not part of equals, and it is
     * volatile because it is set under the lock and read on other threads.
     */
    internal data class PendingIncomingOffer(
        val message: JSONObject,
        val receivedAtElapsedMillis: Long,
        val ownerGeneration: Long,
        val sendToOrigin: (JSONObject) -> Boolean,
    ) {
        @Volatile var timeoutJob: Job? = null
    }

    /**
     * Copy handed to callers of the companion, without the timeout job.
     */
    data class IncomingOfferSnapshot(
        val message: JSONObject,
        val receivedAtElapsedMillis: Long,
        val ownerGeneration: Long,
        val sendToOrigin: (JSONObject) -> Boolean,
    )

    private fun logIgnored(operation: String, reason: String) {
        Log.i(TAG, "event=connection_command_ignored operation=$operation reason=$reason")
    }

    private fun logFailure(operation: String, error: Throwable) {
        Log.w(TAG, "event=connection_service_failed operation=$operation error=${error::class.java.simpleName}")
    }

    /**
     * Only one offer notification exists at a time, because each offer reuses
     * INCOMING_NOTIFICATION_ID, which differs from the ongoing NOTIFICATION_ID. The EXTRA_ keys
     * reuse the preference key strings.
     */
    companion object {
        private const val ACTION_START = "com.brivaza.airpush.action.START_CONNECTION_SERVICE"
        private const val ACTION_DISCONNECT = "com.brivaza.airpush.action.DISCONNECT"
        private const val ACTION_REJECT_INCOMING = "com.brivaza.airpush.action.REJECT_INCOMING"
        private const val NOTIFICATION_CHANNEL_ID = "airpush_connection"
        private const val NOTIFICATION_ID = 1081
        private const val REQUEST_OPEN = 1082
        private const val REQUEST_DISCONNECT = 1083
        private const val REQUEST_ACCEPT_INCOMING = 1085
        private const val REQUEST_REJECT_INCOMING = 1086
        private const val INCOMING_NOTIFICATION_ID = 1084
        private const val PREFERENCE_NAME = "airpush_connection_service"
        private const val PERMISSION_PREFERENCE_NAME = "airpush_privacy_permissions"
        private const val KEY_BLUETOOTH_CONSENT = "consent_bluetooth"
        private const val KEY_BLUETOOTH_MANUAL_RESTART = "manual_restart_bluetooth"
        private const val KEY_SESSION_ACTIVE = "session_active"
        private const val KEY_TARGET_ADDRESS = "target_address"
        private const val KEY_TARGET_NAME = "target_name"
        private const val KEY_TARGET_TRANSPORT = "target_transport"
        private const val KEY_TARGET_DEVICE_ID = "target_device_id"
        private const val KEY_TARGET_CLASSIC_ADDRESS = "target_classic_address"
        private const val KEY_TARGET_LEGACY_ALLOWED = "target_legacy_allowed"
        private const val EXTRA_OWNER_GENERATION = "owner_generation"
        private const val EXTRA_TRANSFER_ID = "transfer_id"
        private const val INVALID_GENERATION = -1L
        internal const val EXTRA_TARGET_ADDRESS = KEY_TARGET_ADDRESS
        internal const val EXTRA_TARGET_NAME = KEY_TARGET_NAME
        internal const val EXTRA_TARGET_TRANSPORT = KEY_TARGET_TRANSPORT
        internal const val EXTRA_TARGET_DEVICE_ID = KEY_TARGET_DEVICE_ID
        internal const val EXTRA_TARGET_CLASSIC_ADDRESS = KEY_TARGET_CLASSIC_ADDRESS
        internal const val EXTRA_TARGET_LEGACY_ALLOWED = KEY_TARGET_LEGACY_ALLOWED
        private const val TAG = "AirPushConnService"
        private const val INCOMING_OFFER_TIMEOUT_MILLIS = 30_000L
        private const val HANDOVER_TIMEOUT_MILLIS = 25_000L
        /**
         * One daemon thread runs every coroutine of serviceScope and authorityScope, which is why
         * most instance fields need no lock or volatile.
         */
        private val ownerDispatcher: ExecutorCoroutineDispatcher =
            Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable, "airpush-connection-owner").apply { isDaemon = true }
            }.asCoroutineDispatcher()
        private val ownerExceptionHandler = CoroutineExceptionHandler { _, throwable ->
            Log.w(TAG, "event=connection_owner_failed error=${throwable::class.java.simpleName}")
        }
        /**
         * A process-wide scope that is never cancelled; stop() and the cleanup after onDestroy run
         * on it.
         */
        private val authorityScope = CoroutineScope(
            SupervisorJob() +
                ownerDispatcher +
                CoroutineName("airpush-connection-authority") +
                ownerExceptionHandler,
        )
        internal val authorityLock = Any()
        /**
         * Read by index through reconnectAttemptCount; its size sets the number of attempts before
         * exhaustion.
         */
        private val RECONNECT_DELAYS_MILLIS = longArrayOf(2_000L, 5_000L, 10_000L)
        /**
         * Written only under authorityLock and volatile for the lock-free reads in
         * isOwnerGenerationCurrent and currentConnectGeneration.
         */
        @Volatile private var connectGeneration = SystemClock.elapsedRealtimeNanos()
        @Volatile private var gpsStreamingRequest: GpsStreamingRequest? = null
        /**
         * Set by a stop and cleared by beginUserConnect; while it is set,
         * isConnectGenerationCurrent is false for every generation.
         */
        @Volatile internal var userSessionSuppressed = false
        @Volatile internal var isBluetoothPermissionRestoreBlocked = false
        /**
         * Set by beginUserConnect and by stops; restoreSession refuses to run while it is set, and
         * only saveTarget clears it.
         */
        @Volatile internal var isRestoreAuthorizationRevoked = false
        @Volatile internal var userSelectedTarget: DeviceTarget? = null
        @Volatile internal var activeService: AirPushConnectionService? = null
        @Volatile internal var isAppInForeground = false
        /**
         * When a handler is registered, performDisconnect calls it instead of closing the link
         * directly.
         */
        @Volatile private var disconnectHandler: (suspend (Long) -> Unit)? = null

        fun setAppInForeground(isForeground: Boolean) {
            isAppInForeground = isForeground
        }

        fun registerDisconnectHandler(handler: suspend (Long) -> Unit) {
            disconnectHandler = handler
        }

        /**
         * A request with a share id of 0 or less, or one that is no longer current, is closed at
         * once, so its callback receives false. A newer request replaces and closes the previous
         * one outside the lock, because close runs the callback. With no active service, the
         * request waits for the next session start.
         */
        fun requestGpsStreaming(
            shareId: Long,
            isCurrent: () -> Boolean,
            onApplied: (Boolean) -> Unit,
        ) {
            val request = GpsStreamingRequest(shareId, isCurrent, onApplied)
            if (shareId <= 0L || !isCurrent()) {
                request.close()
                return
            }
            val previous = synchronized(authorityLock) {
                gpsStreamingRequest.also { gpsStreamingRequest = request }
            }
            previous?.close()
            val service = activeService ?: return
            service.serviceScope.launch {
                service.applyPendingGpsStreaming()
            }
        }

        /**
         * The request is removed only when the share id matches, but the foreground is cleaned up
         * on its owner, or on the active service, regardless.
         */
        fun stopGpsStreaming(shareId: Long) {
            val request = synchronized(authorityLock) {
                gpsStreamingRequest
                    ?.takeIf { it.shareId == shareId }
                    ?.also { gpsStreamingRequest = null }
            }
            request?.close()
            val service = request?.serviceOwner ?: activeService ?: return
            service.serviceScope.launch {
                service.clearGpsForeground(shareId)
            }
        }

        private fun finishGpsStreamingRequest(request: GpsStreamingRequest) {
            synchronized(authorityLock) {
                if (gpsStreamingRequest === request) gpsStreamingRequest = null
            }
            request.close()
        }

        fun consumePendingIncomingOffer(): JSONObject? =
            consumePendingIncomingOfferSnapshot()?.message

        internal fun consumePendingIncomingOfferSnapshot(): IncomingOfferSnapshot? =
            activeService?.consumePendingIncomingOfferInternal()

        /**
         * Sends the rejection through the caller's sender for the old connection, not through the
         * sender stored with the offer.
         */
        fun rejectPendingForConnectionChange(sendToOldConnection: (JSONObject) -> Boolean) {
            val service = activeService ?: return
            val pending = service.takePendingIncomingOffer(null) ?: return
            authorityScope.launch {
                pending.timeoutJob?.cancel()
                if (service.incomingOfferTimeoutJob === pending.timeoutJob) service.incomingOfferTimeoutJob = null
                if (activeService === service) {
                    service.getSystemService(NotificationManager::class.java)?.cancel(INCOMING_NOTIFICATION_ID)
                }
                sendToOldConnection(service.recvReject(pending.message.optString("tid"), "connection_changed"))
            }
        }

        /**
         * Does nothing once the generation has moved on; otherwise it blocks restore and
         * optionally closes the link on the owner thread.
         */
        suspend fun onBluetoothPermissionRevoked(
            context: Context,
            expectedGeneration: Long,
            shouldCloseConnection: Boolean,
        ) {
            withContext(ownerDispatcher) {
                if (!isOwnerGenerationCurrent(expectedGeneration)) return@withContext
                isBluetoothPermissionRestoreBlocked = true
                disableRestore(context)
                if (shouldCloseConnection && isOwnerGenerationCurrent(expectedGeneration)) {
                    AirPushDeviceLink.close()
                }
            }
        }

        fun isUserSessionSuppressed(): Boolean = userSessionSuppressed

        fun currentConnectGeneration(): Long = connectGeneration

        /**
         * Opens a new generation, lifts any earlier suppression and permission block, and revokes
         * restore until saveTarget confirms the new target. It then lets the current instance hand
         * over, and returns the generation that later start calls must carry.
         */
        suspend fun beginUserConnect(context: Context, target: DeviceTarget): Long {
            val generation = synchronized(authorityLock) {
                connectGeneration += 1
                userSessionSuppressed = false
                isBluetoothPermissionRestoreBlocked = false
                isRestoreAuthorizationRevoked = true
                userSelectedTarget = target
                connectGeneration
            }
            withContext(ownerDispatcher) {
                activeService?.takeIf { !it.isDestroyed }?.invalidatePreviousSession(generation)
            }
            return generation
        }

        /**
         * Accepts only a target with the same transport, address, valid device id and legacy flag,
         * so only fields such as the display name or classic fallback can change.
         */
        fun updateSelectedTarget(generation: Long, target: DeviceTarget): Boolean =
            synchronized(authorityLock) {
                if (!isConnectGenerationCurrent(generation)) return false
                val current = userSelectedTarget ?: return false
                if (
                    current.transport != target.transport ||
                    !current.address.equals(target.address, ignoreCase = true) ||
                    current.deviceId.validDeviceId() != target.deviceId.validDeviceId() ||
                    current.isLegacyIdentityAllowed != target.isLegacyIdentityAllowed
                ) {
                    return false
                }
                userSelectedTarget = target
                true
            }

        /**
         * False after a stop even for the stop's own generation; isOwnerGenerationCurrent below
         * ignores suppression, so stop work can still finish under it.
         */
        fun isConnectGenerationCurrent(generation: Long): Boolean =
            !userSessionSuppressed && generation == connectGeneration

        fun isOwnerGenerationCurrent(generation: Long): Boolean =
            generation == connectGeneration

        /**
         * Checks the generation, target and connection before sending anything, then sends the
         * full target as extras. Because startForegroundService is used, the service must enter
         * the foreground even when it later refuses the start.
         */
        fun start(context: Context, target: DeviceTarget) {
            val generation = currentConnectGeneration()
            if (
                !isConnectGenerationCurrent(generation) ||
                !matchesSelectedTarget(target, generation) ||
                !isActuallyConnectedTarget(target)
            ) {
                Log.i(TAG, "event=background_session_start_skipped reason=stale_target")
                return
            }
            val intent = Intent(context, AirPushConnectionService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_OWNER_GENERATION, generation)
                .putExtra(EXTRA_TARGET_ADDRESS, target.address)
                .putExtra(EXTRA_TARGET_NAME, target.displayName)
                .putExtra(EXTRA_TARGET_TRANSPORT, target.transport.name)
                .putExtra(EXTRA_TARGET_DEVICE_ID, target.deviceId)
                .putExtra(EXTRA_TARGET_CLASSIC_ADDRESS, target.classicFallbackAddress)
                .putExtra(EXTRA_TARGET_LEGACY_ALLOWED, target.isLegacyIdentityAllowed)
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * The generation is reserved synchronously, so every check after this call already sees
         * the stop. If a later connect or stop supersedes it, finishStop throws and
         * ownerExceptionHandler logs the failure.
         */
        fun stop(context: Context) {
            val ownerGeneration = reserveStopGeneration()
            authorityScope.launch {
                finishStop(context, ownerGeneration)
            }
        }

        /**
         * Same as stop, but it suspends until teardown ends, and the "connection_cancelled"
         * exception reaches the caller.
         */
        suspend fun stopAndAwait(context: Context) {
            val ownerGeneration = reserveStopGeneration()
            withContext(ownerDispatcher) {
                finishStop(context, ownerGeneration)
            }
        }

        /**
         * Refuses unless the link is Disconnected and no live selection exists. It reserves a stop
         * generation and removes the whole saved target while still holding authorityLock.
         */
        fun clearDisconnectedRestoreTarget(context: Context): Boolean =
            synchronized(authorityLock) {
                if (
                    AirPushDeviceLink.connectionState.value != ConnectionState.Disconnected ||
                    (!userSessionSuppressed && userSelectedTarget != null)
                ) {
                    Log.w(
                        TAG,
                        "event=connection_restore_target_clear_failed reason=target_active",
                    )
                    return false
                }
                reserveStopGeneration()
                try {
                    val isCleared = context.applicationContext
                        .getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean(KEY_SESSION_ACTIVE, false)
                        .remove(KEY_TARGET_ADDRESS)
                        .remove(KEY_TARGET_NAME)
                        .remove(KEY_TARGET_TRANSPORT)
                        .remove(KEY_TARGET_DEVICE_ID)
                        .remove(KEY_TARGET_CLASSIC_ADDRESS)
                        .remove(KEY_TARGET_LEGACY_ALLOWED)
                        .commit()
                    if (!isCleared) {
                        Log.w(
                            TAG,
                            "event=connection_restore_target_clear_failed reason=commit_failed",
                        )
                    }
                    isCleared
                } catch (error: Exception) {
                    Log.w(
                        TAG,
                        "event=connection_restore_target_clear_failed " +
                            "error_type=${error::class.java.simpleName}",
                    )
                    false
                }
            }

        /**
         * Raises the generation, suppresses the session, revokes restore and clears the selection
         * in one locked step.
         */
        private fun reserveStopGeneration(): Long = synchronized(authorityLock) {
            connectGeneration += 1
            userSessionSuppressed = true
            isRestoreAuthorizationRevoked = true
            userSelectedTarget = null
            connectGeneration
        }

        /**
         * The generation is checked before and after disableRestore, because the commit blocks and
         * a new connect can begin meanwhile. Without a live instance, only the link is closed and
         * background mode is switched off.
         */
        internal suspend fun finishStop(context: Context, ownerGeneration: Long) {
            if (!isOwnerGenerationCurrent(ownerGeneration)) throw IllegalStateException("connection_cancelled")
            disableRestore(context)
            if (!isOwnerGenerationCurrent(ownerGeneration)) {
                throw IllegalStateException("connection_cancelled")
            }
            val service = activeService
            if (service != null && !service.isDestroyed) {
                service.stopSession(ownerGeneration)
            } else {
                performDisconnect(ownerGeneration)
                if (isOwnerGenerationCurrent(ownerGeneration)) {
                    AirPushDeviceLink.setBackgroundSession(false)
                }
            }
        }

        /**
         * kotlinx's CancellationException is this same Java class, so coroutine cancellation
         * passes through; any other error is logged and falls back to closing the link.
         */
        private suspend fun performDisconnect(ownerGeneration: Long) {
            if (!isOwnerGenerationCurrent(ownerGeneration)) return
            try {
                val handler = disconnectHandler
                if (handler != null) handler(ownerGeneration) else {
                    if (isOwnerGenerationCurrent(ownerGeneration)) AirPushDeviceLink.close()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.w(TAG, "event=connection_cleanup_failed error=${error::class.java.simpleName}")
                if (isOwnerGenerationCurrent(ownerGeneration)) AirPushDeviceLink.close()
            }
        }

        /**
         * A valid selected device id must equal the target's. Then either transport and address
         * match, or, when the selection has an id, a classic target at the selection's fallback
         * address also matches. For example, selection id D with fallback X matches a classic
         * target at address X that also has id D.
         */
        internal fun matchesSelectedTarget(target: DeviceTarget, ownerGeneration: Long): Boolean =
            synchronized(authorityLock) {
                if (userSessionSuppressed || connectGeneration != ownerGeneration) return false
                val selected = userSelectedTarget ?: return false
                val selectedDeviceId = selected.deviceId.validDeviceId()
                if (
                    selectedDeviceId != null &&
                    selectedDeviceId != target.deviceId.validDeviceId()
                ) {
                    return false
                }
                if (
                    selected.transport == target.transport &&
                    selected.address.equals(target.address, ignoreCase = true)
                ) {
                    return true
                }
                return selectedDeviceId != null &&
                    target.transport == LinkTransport.BLUETOOTH_CLASSIC &&
                    selected.classicFallbackAddress
                        ?.equals(target.address, ignoreCase = true) == true
            }

        /**
         * Replaces the selection with the confirmed target, for example the classic fallback
         * target, so later checks compare against it; the nested lock is reentrant.
         */
        internal fun acceptConfirmedTarget(target: DeviceTarget, ownerGeneration: Long): Boolean =
            synchronized(authorityLock) {
                if (!matchesSelectedTarget(target, ownerGeneration)) return false
                userSelectedTarget = target
                true
            }

        /**
         * Requires the link to report Connected for the same transport, address and valid device
         * id.
         */
        private fun isActuallyConnectedTarget(target: DeviceTarget): Boolean {
            val state = AirPushDeviceLink.connectionState.value
            return AirPushDeviceLink.isConnected() &&
                state is ConnectionState.Connected &&
                state.target.transport == target.transport &&
                state.target.address.equals(target.address, ignoreCase = true) &&
                state.target.deviceId.validDeviceId() == target.deviceId.validDeviceId()
        }

        /**
         * Applies the same address and transport checks as savedTarget and drops an invalid
         * classic fallback address.
         */
        private fun targetFromIntent(intent: Intent): DeviceTarget? {
            val address = intent.getStringExtra(EXTRA_TARGET_ADDRESS).orEmpty()
            if (!BluetoothAdapter.checkBluetoothAddress(address)) return null
            val transport = runCatching {
                LinkTransport.valueOf(intent.getStringExtra(EXTRA_TARGET_TRANSPORT).orEmpty())
            }.getOrElse { return null }
            if (
                transport != LinkTransport.BLUETOOTH_LOW_ENERGY &&
                transport != LinkTransport.BLUETOOTH_CLASSIC
            ) {
                return null
            }
            val displayName = intent.getStringExtra(EXTRA_TARGET_NAME).orEmpty()
            val deviceId = intent.getStringExtra(EXTRA_TARGET_DEVICE_ID).validDeviceId()
            val classicFallback = intent.getStringExtra(EXTRA_TARGET_CLASSIC_ADDRESS)
                ?.takeIf { BluetoothAdapter.checkBluetoothAddress(it) }
            val legacyAllowed = intent.getBooleanExtra(EXTRA_TARGET_LEGACY_ALLOWED, false)
            return DeviceTarget(
                address = address,
                displayName = displayName,
                transport = transport,
                deviceId = deviceId,
                classicFallbackAddress = classicFallback,
                isLegacyIdentityAllowed = legacyAllowed,
            )
        }

        /**
         * Throws when the commit fails, so callers such as finishStop do not go on as if restore
         * had been switched off.
         */
        internal fun disableRestore(context: Context) {
            val isCleared = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_SESSION_ACTIVE, false)
                .commit()
            if (!isCleared) {
                Log.w(TAG, "event=connection_preferences_failed operation=revoke_restore")
                throw IllegalStateException("connection_restore_revoke_failed")
            }
        }

        /**
         * Trims the id and treats blank or "car-unknown" (in any case) as no id; for example, "
         * abc " becomes "abc".
         */
        private fun String?.validDeviceId(): String? =
            this?.trim()?.takeIf { it.isNotEmpty() && !it.equals("car-unknown", ignoreCase = true) }
    }

    /**
     * Reports the outcome through onApplied: true at most once, from reportApplied, and false at
     * most once, from close. Both are synchronized, so the callback runs under this object's
     * monitor, and exceptions it throws are logged and swallowed.
     */
    private class GpsStreamingRequest(
        val shareId: Long,
        val isCurrent: () -> Boolean,
        private val onApplied: (Boolean) -> Unit,
    ) {
        @Volatile var serviceOwner: AirPushConnectionService? = null
        private var isApplied = false
        private var isClosed = false

        @Synchronized
        fun reportApplied(): Boolean {
            // Once closed, a request cannot report itself applied, so a caller that sees false
            // from reportApplied must undo the foreground change.
            if (isClosed) return false
            if (!isApplied) {
                isApplied = true
                deliver(true)
            }
            return true
        }

        @Synchronized
        fun close() {
            if (isClosed) return
            isClosed = true
            deliver(false)
        }

        private fun deliver(active: Boolean) {
            try {
                onApplied(active)
            } catch (error: Exception) {
                Log.w(
                    TAG,
                    "event=gps_foreground_callback_failed " +
                        "error_type=${error::class.java.simpleName}",
                )
            }
        }
    }
}
