/*
 * Shares the phone's location over a device link. It decides on one handler thread whether a
 * location stream may run, starts the stream through the connection service and a GpsStreamer, and
 * publishes the result as a GpsShareState flow. Link events, location-mode broadcasts and UI calls
 * all go through refresh, which coalesces them onto the GPS thread and runs refreshOnOwner.
 * Starting a share assigns a share id and captures the connection generation, and later callbacks
 * compare against those values so work from an older share is dropped. stopStreaming bumps the
 * generation, clears the active share and asks both the sender and the service to stop.
 */
package com.brivaza.airpush.devicelink

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.core.content.ContextCompat
import com.brivaza.airpush.core.model.GpsShareState
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

public class DeviceLinkGpsController(context: Context) {
  private val applicationContext: Context = context.applicationContext
  /**
   * Holds the feature switch under KEY_GPS_ENABLED, while permissionPreferences holds the consent
   * flag that hasLocationAuthorization reads.
   */
  private val preferences =
      applicationContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
  private val permissionPreferences =
      applicationContext.getSharedPreferences(PERMISSION_PREFERENCE_NAME, Context.MODE_PRIVATE)
  /**
   * State changes all run in posts to this thread's looper, and the streamer is given the same
   * looper, so the plain vars below are only touched there.
   */
  private val gpsThread = HandlerThread("airpush-gps-controller").apply { start() }
  private val gpsHandler = Handler(gpsThread.looper)
  // Bumped whenever the current stream owner is invalidated; stale callbacks compare against it.
  private val connectionGeneration = AtomicLong(0)
  /**
   * Incremented before use, so the first share id is 1 and an activeShareId of 0 means no share.
   */
  private val nextShareId = AtomicLong(0)
  /**
   * Consumed once by refreshOnOwner, which tears down the current stream before it re-evaluates
   * whether a new one may start.
   */
  private val shouldRestartStreaming = AtomicBoolean(false)
  private val isRefreshQueued = AtomicBoolean(false)
  /**
   * Set when the location mode broadcast reports location switched off. It turns the feature off
   * on the next pass even if location is back on by then.
   */
  private val hasObservedLocationDisabled = AtomicBoolean(false)
  /**
   * The stored switch counts only while consent and permission still hold. For example, a saved
   * true with the permission revoked gives false and status disabled, and init then rewrites the
   * preference to false.
   */
  private val initialFeatureEnabled =
      preferences.getBoolean(KEY_GPS_ENABLED, false) && hasLocationAuthorization()

  private val mutableState =
      MutableStateFlow(
          GpsShareState(
              isEnabled = initialFeatureEnabled,
              isStreaming = false,
              isPausedForTouch = false,
              sentCount = 0,
              statusCode = if (initialFeatureEnabled) STATUS_WAITING else STATUS_DISABLED,
          ))

  public val state: StateFlow<GpsShareState> = mutableState.asStateFlow()

  /**
   * These are written from callers' threads and read on the GPS thread and inside the isCurrent
   * lambdas, hence volatile.
   */
  @Volatile private var isConnectionChanging = false
  @Volatile private var isTouchSessionVisible = false
  @Volatile private var activeShareId = 0L
  private var activeGpsSender: AirPushDeviceLink.GpsSender? = null
  private var gpsForegroundTimeout: Runnable? = null
  private var gpsStreamer: GpsStreamer? = null

  /**
   * Any link state change or loss invalidates the owner, so a running share is stopped and may be
   * restarted by the refresh that follows.
   */
  private val linkListener =
      object : AirPushDeviceLink.Listener {
        override fun onStateChanged(status: String) {
          invalidateStreamOwner()
          refresh()
        }

        override fun onMessage(message: JSONObject) {
          Unit
        }

        override fun onUnavailable() {
          invalidateStreamOwner()
          refresh()
        }
      }

  private val locationModeReceiver =
      object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
          // Only a mode change whose extra is explicitly false counts as disabled; provider
          // changes and other broadcasts just force a re-evaluation.
          val isDisabled =
              intent?.action == LocationManager.MODE_CHANGED_ACTION &&
                  intent.hasExtra(LocationManager.EXTRA_LOCATION_ENABLED) &&
                  !intent.getBooleanExtra(LocationManager.EXTRA_LOCATION_ENABLED, true)
          if (isDisabled) {
            hasObservedLocationDisabled.set(true)
          }
          invalidateStreamOwner()
          refresh()
        }
      }

  init {
    if (!initialFeatureEnabled && preferences.getBoolean(KEY_GPS_ENABLED, false)) {
      preferences.edit().putBoolean(KEY_GPS_ENABLED, false).apply()
    }
    // The listener and receiver are attached before the first refresh so no link or location
    // change is missed between them.
    AirPushDeviceLink.initialize(applicationContext)
    AirPushDeviceLink.attach(linkListener)
    ContextCompat.registerReceiver(
        applicationContext,
        locationModeReceiver,
        IntentFilter().apply {
          addAction(LocationManager.MODE_CHANGED_ACTION)
          addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        },
        ContextCompat.RECEIVER_NOT_EXPORTED,
    )
    refresh()
  }

  /**
   * Suspends until the change has run on the GPS thread. Enabling is stored only when consent,
   * permission and system location are all on; otherwise false is stored and streaming stops.
   */
  public suspend fun setFeatureEnabled(isEnabled: Boolean) {
    suspendCancellableCoroutine<Unit> { continuation ->
      val update =
          Runnable {
            if (!continuation.isActive) return@Runnable
            try {
              val nextEnabled = isEnabled && hasLocationAuthorization() && isSystemLocationEnabled()
              if (!nextEnabled) {
                stopStreaming()
              }
              preferences.edit().putBoolean(KEY_GPS_ENABLED, nextEnabled).apply()
              mutableState.value =
                  mutableState.value.copy(
                      isEnabled = nextEnabled,
                      isStreaming = if (nextEnabled) mutableState.value.isStreaming else false,
                      statusCode =
                          when {
                            !nextEnabled -> STATUS_DISABLED
                            // A pending or running share keeps its status, so enabling twice does
                            // not overwrite waiting_location or streaming with waiting.
                            gpsStreamer != null || activeShareId > 0 -> mutableState.value.statusCode
                            else -> STATUS_WAITING
                          },
                  )
              if (nextEnabled) {
                refreshOnOwner()
              }
              if (continuation.isActive) continuation.resume(Unit)
            } catch (error: Exception) {
              if (continuation.isActive) continuation.resumeWithException(error)
              else Log.w(TAG, "event=gps_setting_cancelled error_type=${error.javaClass.simpleName}")
            }
          }
      // Cancelling the caller removes the queued update, so a cancelled request never changes the
      // setting.
      continuation.invokeOnCancellation { gpsHandler.removeCallbacks(update) }
      // post returns false once the looper has quit, and the caller then gets an exception instead
      // of hanging.
      if (!gpsHandler.post(update) && continuation.isActive) {
        continuation.resumeWithException(IllegalStateException("gps_controller_unavailable"))
      }
    }
  }

  public fun setForeground(@Suppress("UNUSED_PARAMETER") isForeground: Boolean) {
    refresh()
  }

  /**
   * The flag is set at once so isStreamOwnerCurrent rejects sends before the post runs. When
   * hidden, the old status is kept until refreshOnOwner recomputes it.
   */
  public fun setTouchVisible(isVisible: Boolean) {
    isTouchSessionVisible = isVisible
    gpsHandler.post {
      mutableState.value =
          mutableState.value.copy(
              isPausedForTouch = isVisible,
              statusCode =
                  if (isVisible) STATUS_PAUSED_FOR_TOUCH else mutableState.value.statusCode,
          )
      refreshOnOwner()
    }
  }

  /**
   * Streaming stays blocked until resumeForConfirmedConnection runs while the link reports
   * connected; a resume without a connection leaves the pause in place.
   */
  public fun pauseForConnectionChange() {
    isConnectionChanging = true
    invalidateStreamOwner()
    refresh()
  }

  public fun resumeForConfirmedConnection() {
    if (!AirPushDeviceLink.isConnected()) return
    isConnectionChanging = false
    refresh()
  }

  private fun invalidateStreamOwner() {
    connectionGeneration.incrementAndGet()
    shouldRestartStreaming.set(true)
  }

  public fun refresh() {
    // Coalesce refresh requests into a single pending post on the GPS thread.
    if (!isRefreshQueued.compareAndSet(false, true)) return
    // The flag is cleared before refreshOnOwner runs, so a request that arrives during the pass
    // queues one more pass rather than being lost.
    gpsHandler.post {
      isRefreshQueued.set(false)
      refreshOnOwner()
    }
  }

  /**
   * Checks run in this order: pending restart, observed location-off, lost authorization or
   * location, blocking conditions, missing peer support, an existing share, and only then a new
   * share.
   */
  private fun refreshOnOwner() {
    if (shouldRestartStreaming.getAndSet(false)) {
      stopStreaming()
    }
    if (hasObservedLocationDisabled.getAndSet(false)) {
      preferences.edit().putBoolean(KEY_GPS_ENABLED, false).apply()
      stopStreaming()
      mutableState.value = mutableState.value.copy(
        isEnabled = false,
        isStreaming = false,
        statusCode = STATUS_DISABLED,
      )
      return
    }
    val currentState = mutableState.value
    val isSystemLocationEnabled = isSystemLocationEnabled()
    val hasAuthorization = hasLocationAuthorization()
    // An enabled feature whose location or authorization has gone away is switched off and
    // persisted, not merely paused.
    if (currentState.isEnabled && (!isSystemLocationEnabled || !hasAuthorization)) {
      preferences.edit().putBoolean(KEY_GPS_ENABLED, false).apply()
      stopStreaming()
      mutableState.value = currentState.copy(
        isEnabled = false,
        isStreaming = false,
        statusCode = STATUS_DISABLED,
      )
      return
    }

    // For example, with the feature enabled, authorized and location on but the link disconnected,
    // this is false and the status becomes waiting_connection.
    val canStream =
        currentState.isEnabled &&
            !isConnectionChanging &&
            !isTouchSessionVisible &&
            !currentState.isPausedForTouch &&
            AirPushDeviceLink.isConnected() &&
            hasAuthorization &&
            isSystemLocationEnabled
    if (!canStream) {
      stopStreaming()
      val statusCode =
          when {
            !currentState.isEnabled -> STATUS_DISABLED
            currentState.isPausedForTouch -> STATUS_PAUSED_FOR_TOUCH
            !hasAuthorization -> STATUS_PERMISSION_MISSING
            else -> STATUS_WAITING_CONNECTION
          }
      mutableState.value = currentState.copy(
        isStreaming = false,
        statusCode = statusCode,
      )
      return
    }
    if (!AirPushDeviceLink.isGpsSharingSupported()) {
      stopStreaming()
      mutableState.value =
          currentState.copy(
              isStreaming = false,
              statusCode = STATUS_UPDATE_REQUIRED,
          )
      return
    }
    // Only one share exists at a time; a share still awaiting foreground confirmation counts as
    // active.
    if (gpsStreamer != null || activeShareId > 0) return

    // Without a sender the pass ends with the state unchanged, and the next refresh tries again.
    val sender = AirPushDeviceLink.captureGpsSender() ?: return
    val shareId = nextShareId.incrementAndGet()
    // Stops with an error if the counter ever wraps to zero or below, since 0 is the "no share"
    // marker.
    check(shareId > 0) { "gps_share_id_exhausted" }
    // Captured after any stopStreaming above, so it matches the generation this share starts
    // under.
    val expectedGeneration = connectionGeneration.get()
    activeGpsSender = sender
    activeShareId = shareId
    mutableState.value =
        currentState.copy(
            isStreaming = false,
            statusCode = STATUS_WAITING_LOCATION,
        )
    // Treat a missing foreground confirmation as a failure after the wait elapses.
    val timeout =
        Runnable {
          handleGpsForegroundResult(
              sender = sender,
              shareId = shareId,
              expectedGeneration = expectedGeneration,
              isApplied = false,
          )
        }
    gpsForegroundTimeout = timeout
    gpsHandler.postDelayed(timeout, GPS_FOREGROUND_WAIT_MILLIS)
    // The service answer is posted back to the GPS thread, where it races the timeout in
    // handleGpsForegroundResult.
    AirPushConnectionService.requestGpsStreaming(
        shareId = shareId,
        isCurrent = { isStreamOwnerCurrent(expectedGeneration, shareId) },
    ) { isApplied ->
      gpsHandler.post {
        handleGpsForegroundResult(sender, shareId, expectedGeneration, isApplied)
      }
    }
  }

  /**
   * Whichever of the service answer or the timeout arrives first wins. A success removes the
   * timeout, and a failure calls stopStreaming, whose generation bump makes the later arrival fail
   * the owner check.
   */
  private fun handleGpsForegroundResult(
      sender: AirPushDeviceLink.GpsSender,
      shareId: Long,
      expectedGeneration: Long,
      isApplied: Boolean,
  ) {
    if (!isStreamOwnerCurrent(expectedGeneration, shareId) || activeGpsSender !== sender) return
    gpsForegroundTimeout?.let(gpsHandler::removeCallbacks)
    gpsForegroundTimeout = null
    if (!isApplied) {
      stopStreaming()
      mutableState.value =
          mutableState.value.copy(
              isStreaming = false,
              statusCode = STATUS_SERVICE_UNAVAILABLE,
          )
      // refreshOnOwner is re-run only when authorization or location is gone, so the feature gets
      // switched off. Otherwise service_unavailable stays until the next refresh.
      if (!hasLocationAuthorization() || !isSystemLocationEnabled()) {
        refreshOnOwner()
      }
      return
    }
    if (gpsStreamer != null) return

    // The send callback returns false without sending once the owner is stale, and it hands the
    // sender the same check so the sender can test again at write time.
    gpsStreamer =
        GpsStreamer(
            applicationContext,
            gpsThread.looper,
            shareId,
            { payload, readElapsedNanos, onWritten ->
              if (!isStreamOwnerCurrent(expectedGeneration, shareId)) {
                false
              } else {
                sender.sendLocation(
                message = payload,
                capturedElapsedNanos = readElapsedNanos,
                isCurrent = { isStreamOwnerCurrent(expectedGeneration, shareId) },
                onWritten = onWritten,
              )
              }
            },
            { status -> handleStreamerStatus(status, expectedGeneration) },
        ).also { it.start() }
  }

  private fun isStreamOwnerCurrent(expectedGeneration: Long, shareId: Long): Boolean =
      connectionGeneration.get() == expectedGeneration &&
          activeShareId == shareId &&
          !isConnectionChanging &&
          !isTouchSessionVisible &&
          AirPushDeviceLink.isConnected()

  /**
   * The generation is bumped first so callbacks queued for the old share fail their check. With
   * nothing active, only that bump and the field resets happen.
   */
  private fun stopStreaming() {
    connectionGeneration.incrementAndGet()
    gpsForegroundTimeout?.let(gpsHandler::removeCallbacks)
    gpsForegroundTimeout = null
    val sender = activeGpsSender
    val shareId = activeShareId.also { activeShareId = 0L }
    activeGpsSender = null
    gpsStreamer?.stop()
    gpsStreamer = null
    if (sender != null && shareId > 0) {
      try {
        // A false result means the stop was not sent because the link origin was unavailable. It
        // is only logged, and teardown continues.
        val wasRequested = sender.stop(shareId)
        if (!wasRequested) {
          Log.i(TAG, "event=gps_stop_not_sent reason=origin_unavailable share_id=$shareId")
        }
      } catch (error: RuntimeException) {
        Log.w(TAG, "event=gps_stop_failed error_type=${error.javaClass.simpleName}")
      }
    }
    if (shareId > 0) {
      AirPushConnectionService.stopGpsStreaming(shareId)
    }
  }

  /**
   * Status reports are ignored after a generation change, during a connection change or touch
   * session, once the streamer is gone, or with the feature off.
   */
  private fun handleStreamerStatus(status: String, expectedGeneration: Long) {
    gpsHandler.post {
      if (
          connectionGeneration.get() != expectedGeneration ||
              isConnectionChanging ||
              gpsStreamer == null ||
              !mutableState.value.isEnabled ||
              isTouchSessionVisible
      ) {
        return@post
      }
      val current = mutableState.value
      // Unknown statuses map to waiting_location. Each streaming report adds one to sentCount, so
      // three reports raise it by three.
      val nextStatus =
          when (status) {
            STATUS_STREAMING -> STATUS_STREAMING
            STATUS_PROVIDER_MISSING -> STATUS_PROVIDER_MISSING
            STATUS_PERMISSION_MISSING -> STATUS_PERMISSION_MISSING
            else -> STATUS_WAITING_LOCATION
          }
      mutableState.value =
          current.copy(
              isStreaming = nextStatus == STATUS_STREAMING,
              sentCount = if (nextStatus == STATUS_STREAMING) current.sentCount + 1 else current.sentCount,
              statusCode = nextStatus,
          )
      // refreshOnOwner then finds the authorization missing and switches the feature off.
      if (nextStatus == STATUS_PERMISSION_MISSING) {
        refreshOnOwner()
      }
    }
  }

  /**
   * Requires both the stored consent flag and the granted fine-location runtime permission.
   */
  private fun hasLocationAuthorization(): Boolean =
      permissionPreferences.getBoolean(KEY_LOCATION_CONSENT, false) &&
          ContextCompat.checkSelfPermission(
              applicationContext,
              Manifest.permission.ACCESS_FINE_LOCATION,
          ) == PackageManager.PERMISSION_GRANTED

  /**
   * Reports false if the location service is unavailable.
   */
  private fun isSystemLocationEnabled(): Boolean =
      (applicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)
          ?.isLocationEnabled == true

  private companion object {
    const val TAG = "AirPushGpsController"
    const val PREFERENCE_NAME: String = "airpush_phone"
    const val PERMISSION_PREFERENCE_NAME = "airpush_privacy_permissions"
    const val KEY_GPS_ENABLED: String = "gps_enabled"
    const val KEY_LOCATION_CONSENT = "consent_precise_location"
    const val STATUS_DISABLED = "disabled"
    const val STATUS_STREAMING = "streaming"
    const val STATUS_WAITING = "waiting"
    const val STATUS_WAITING_CONNECTION = "waiting_connection"
    const val STATUS_WAITING_LOCATION = "waiting_location"
    const val STATUS_PROVIDER_MISSING = "provider_missing"
    const val STATUS_PERMISSION_MISSING = "permission_missing"
    const val STATUS_UPDATE_REQUIRED = "update_required"
    const val STATUS_PAUSED_FOR_TOUCH = "paused_for_touch"
    const val STATUS_SERVICE_UNAVAILABLE = "service_unavailable"
    /**
     * How long a share may wait for the service's foreground confirmation before it is treated as
     * failed.
     */
    const val GPS_FOREGROUND_WAIT_MILLIS = 5000L
  }
}
