/*
 * Draws the find-device page: a map box that shows either a consent card or a WebView running the
 * Leaflet page, then a location card with ring and navigation buttons, then a trajectory playback
 * card. Data moves one way: FindUiState comes in and is rendered, and every tap goes out as a
 * FindUiAction through onAction. Keyed effects turn the trajectory, playback index, device
 * location, phone position and route into JavaScript calls on the map page. Those calls go only to
 * readyWebView, which stays null until consent is granted and the page reports ready. The screen
 * itself keeps only the WebView references, what it last sent as the track, and one outstanding
 * location-permission request tied to a target revision.
 */
package com.brivaza.airpush.feature.device

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.brivaza.airpush.core.designsystem.AirPushColors
import com.brivaza.airpush.core.designsystem.AirPushLayoutFrame
import com.brivaza.airpush.core.designsystem.AirPushLayoutMetrics
import com.brivaza.airpush.core.designsystem.airPushSecondaryPageBackground
import com.brivaza.airpush.core.model.FindLocationSource
import com.brivaza.airpush.core.model.LocationPoint
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * The page is inline; its base URL puts it on the asset host, so the root-relative scripts below are
 * served from the app's assets by MapWebViewClient. map.js builds `map` on #map, sets
 * window.airpushMapReady and defines the functions this screen calls: setTrack, setPlayback,
 * setDevice, setPhone, setNavigationRoute (with its hasNavigationFitted flag) and retryBasemap.
 */
private const val FIND_MAP_BASE_URL = "https://appassets.androidplatform.net/find/index.html"
/**
 * The page loads Leaflet's stylesheet and script and then map.js by root-relative paths, which
 * resolve against FIND_MAP_BASE_URL. The body gray is the same #E8EBF0 used for the bare WebView
 * and the consent card, so the map box keeps one color whichever of them is showing.
 */
private const val FIND_MAP_HTML = """<!DOCTYPE html><html><head><meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1">
<link rel="stylesheet" href="/assets/leaflet-1.9.4/leaflet.css"/>
<script src="/assets/leaflet-1.9.4/leaflet.js"></script>
<style>html,body{height:100%;margin:0;background:#E8EBF0}</style></head>
<body><div id="map"></div><script src="/assets/map.js"></script></body></html>"""

/**
 * Colors used only by this screen: primary fills highlighted buttons and link text, and the
 * failure red is used only for navigation status lines that carry a failure code.
 */
private val FIND_PRIMARY = Color(0xFF2E76FE)
/**
 * Black with alpha 0x8C, used for every muted status and caption line.
 */
private val FIND_SECONDARY_TEXT = Color(0x8C000000)
private val FIND_FAILURE_TEXT = Color(0xFFFF5C5C)
/**
 * Pairs of a day count and its button title. The count is sent unchanged in SelectRange, and it is
 * compared with uiState.selectedDays to pick the highlighted button.
 */
private val FIND_RANGES = listOf(
    1 to R.string.find_today,
    3 to R.string.find_recent_three_days,
    7 to R.string.find_recent_seven_days,
)
/**
 * Kept in ascending order, because minus and plus move one index down or up this list. A
 * playbackSpeed that is not exactly one of these floats gives indexOf -1, which disables both
 * buttons.
 */
private val FIND_PLAYBACK_SPEEDS = listOf(0.5f, 1f, 2f, 4f, 8f)

/**
 * Holds no screen data of its own beyond what uiState carries; it keeps only view references, a
 * track cache and permission-request bookkeeping. onLocationPermissionRequested takes a request id
 * and a callback that must be called with the grant result.
 */
@Composable
fun FindDeviceScreen(
    uiState: FindUiState,
    isMapConsentGranted: Boolean,
    onMapConsentRequested: () -> Unit,
    onOpenSdkLicenses: () -> Unit,
    onAction: (FindUiAction) -> Unit,
    onLocationPermissionRequested: (String, (Boolean) -> Unit) -> Unit,
    onLocationPermissionCancelled: (String) -> Unit,
    onBackClick: () -> Unit,
    modifier: Modifier,
) {
    // Keys the lifecycle effect below, so a different owner cancels the old collection and starts
    // a new one.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The WebView made by the factory, and the same view once its page reported ready. JS is only
    // sent to the ready one.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Set by the onMapReady callback passed into createFindMapWebView, never by the factory
    // itself.
    var readyWebView by remember { mutableStateOf<WebView?>(null) }
    // A plain mutable holder rather than Compose state: writing it causes no recomposition, and
    // remember returns the same instance to every STARTED run of the Enter block.
    val hasStarted = remember { Ref.BooleanRef() }
    // The Enter block keeps running across recompositions, so it reads the web view, range and UI
    // state through these holders to see current values rather than those captured when it
    // launched.
    val latestWebView = rememberUpdatedState(readyWebView)
    val selectedDays = rememberUpdatedState(uiState.selectedDays)
    // Read inside the permission callback, which can arrive long after the click, to compare the
    // saved revision with the target revision at grant time.
    val latestUiState = rememberUpdatedState(uiState)
    // Remembers the trajectory and range last passed to setTrack, a request generation counter and
    // whether the latest setTrack is still unconfirmed.
    val trajectoryRenderState = remember { FindTrajectoryRenderState() }

    // Enter while at least STARTED, Exit when the page stops or leaves.
    LaunchedEffect(lifecycleOwner) {
        // repeatOnLifecycle cancels the block when the owner drops below STARTED and launches it
        // again on return, so Enter runs once for each return to STARTED.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Receives the State holders themselves, so it reads the web view and range as they
            // are when it uses them.
            runFindDeviceScreenEnter(hasStarted, onAction, latestWebView, selectedDays)
        }
    }
    // Keyed on the factory's view, so creating a new WebView disposes the effect built for the
    // previous one (or for null) and builds a new one.
    DisposableEffect(webView) { ActiveWebViewDisposable(webView) }

    // Navigation needs the phone's location permission first. The request is tied to the target
    // revision it was made for; a grant that arrives after the target changed starts nothing.
    val permissionRequestId = remember { mutableStateOf<String?>(null) }
    // While true, the navigation button is disabled and further clicks start no second request.
    val isPermissionRequestPending = remember { mutableStateOf(false) }
    // -1 means no request is outstanding; it is written back to -1 once a matching result arrives.
    val permissionTargetRevision = remember { mutableLongStateOf(-1L) }
    // Makes each request id unique within this composition, e.g. the first click gives
    // "find-navigation-1" and the next "find-navigation-2".
    var permissionRequestCount by remember { mutableLongStateOf(0L) }
    // Keyed on Unit, so it is created once when the screen enters composition and disposed once
    // when it leaves. It receives the state holders themselves so it can read and change them.
    DisposableEffect(Unit) {
        LocationPermissionDisposable(
            onLocationPermissionCancelled,
            permissionRequestId,
            isPermissionRequestPending,
            permissionTargetRevision,
        )
    }
    // Rebuilt on each recomposition, so it reads the current uiState. Stopping active navigation
    // needs no permission and goes straight to ToggleNavigation.
    val onNavigationClick = {
        if (uiState.navigation.isActive) {
            onAction(FindUiAction.ToggleNavigation)
        } else if (!isPermissionRequestPending.value) {
            // The four writes happen before the request is made, so a callback that arrives at
            // once still finds its id and revision saved.
            permissionRequestCount += 1
            val requestId = "find-navigation-$permissionRequestCount"
            permissionRequestId.value = requestId
            isPermissionRequestPending.value = true
            // Records the target revision this request was made for, e.g. 5. If the target moves
            // to revision 6 before the grant arrives, the grant starts nothing.
            permissionTargetRevision.longValue = uiState.sync.targetRevision
            // The callback may run later than this click, so it checks its id against the current
            // one instead of trusting captured state.
            onLocationPermissionRequested(requestId) { isGranted ->
                if (permissionRequestId.value == requestId) {
                    // Computed before the reset below, since the reset overwrites the saved
                    // revision with -1.
                    val isTargetCurrent =
                        permissionTargetRevision.longValue == latestUiState.value.sync.targetRevision
                    // The pending state is cleared for every matching result, granted or not, so
                    // the button is enabled again even when nothing is dispatched.
                    permissionRequestId.value = null
                    isPermissionRequestPending.value = false
                    permissionTargetRevision.longValue = -1L
                    // A denial is always reported, even for a stale target. A grant toggles
                    // navigation only for the current target; a grant for a stale target just ends
                    // the request.
                    when {
                        !isGranted -> onAction(FindUiAction.NavigationFailure("navigation_permission_denied"))
                        isTargetCurrent -> onAction(FindUiAction.ToggleNavigation)
                    }
                }
            }
        }
    }

    // The map page gets the trajectory only when its points or range changed; the playback marker
    // moves on its own.
    LaunchedEffect(readyWebView, uiState.trajectory, uiState.selectedDays) {
        // Without a ready page nothing is sent; readyWebView is a key, so the effect runs again
        // once the page becomes ready.
        val view = readyWebView ?: return@LaunchedEffect
        // List equality compares points element by element. A send whose callback has not yet
        // cleared isPending is repeated even when points and range are unchanged.
        if (trajectoryRenderState.points == uiState.trajectory &&
            trajectoryRenderState.days == uiState.selectedDays &&
            !trajectoryRenderState.isPending
        ) {
            return@LaunchedEffect
        }
        // Each send gets a new generation. Only the callback of the newest send clears isPending:
        // if send 3 finishes after send 4 has started, 3 differs from 4 and the flag stays set.
        trajectoryRenderState.requestGeneration += 1
        val generation = trajectoryRenderState.requestGeneration
        trajectoryRenderState.isPending = true
        // The cache is updated before the script is evaluated, so a later run compares against
        // what was last sent.
        trajectoryRenderState.points = uiState.trajectory
        trajectoryRenderState.days = uiState.selectedDays
        // JSONObject.quote turns the JSON text into a quoted JavaScript string literal, so
        // setTrack receives text. For example, two points become
        // setTrack("[[31.2,121.5],[31.3,121.6]]").
        view.evaluateJavascript("setTrack(${JSONObject.quote(pointsJson(uiState.trajectory))})") {
            if (generation == trajectoryRenderState.requestGeneration) trajectoryRenderState.isPending = false
        }
        // Sent after every new track, because the playback effect below reruns only when the index
        // or view changes, and a new track with the same index would otherwise get no setPlayback
        // call.
        view.evaluateJavascript("setPlayback(${uiState.playbackIndex})", null)
    }
    // Index changes alone only move the marker; the track is not sent again.
    LaunchedEffect(readyWebView, uiState.playbackIndex) {
        readyWebView?.evaluateJavascript("setPlayback(${uiState.playbackIndex})", null)
    }
    // A null location sends setDevice(null). Otherwise the doubles are written with Kotlin's
    // toString, e.g. setDevice(31.2,121.5).
    LaunchedEffect(readyWebView, uiState.location) {
        val location = uiState.location
        readyWebView?.evaluateJavascript(
            if (location == null) {
                "setDevice(null)"
            } else {
                "setDevice(${location.latitude},${location.longitude})"
            },
            null,
        )
    }
    // Keyed on both the point and the accuracy, so an accuracy-only change also updates the page.
    // A missing accuracy is written as a JavaScript null, e.g. setPhone(31.2,121.5,null).
    LaunchedEffect(readyWebView, uiState.navigation.phonePoint, uiState.navigation.phoneAccuracyMeters) {
        val phonePoint = uiState.navigation.phonePoint
        readyWebView?.evaluateJavascript(
            if (phonePoint == null) {
                "setPhone(null)"
            } else {
                "setPhone(${phonePoint.latitude},${phonePoint.longitude},${uiState.navigation.phoneAccuracyMeters ?: "null"})"
            },
            null,
        )
    }
    // With no route the page gets an empty list and false; a present route is turned into its call
    // by navigationRouteCommand.
    LaunchedEffect(readyWebView, uiState.navigation.route) {
        val route = uiState.navigation.route
        readyWebView?.evaluateJavascript(
            if (route == null) "setNavigationRoute([],false)" else navigationRouteCommand(route),
            null,
        )
    }

    // metrics scales every size and font on the page, so dimensions here are given as unscaled
    // numbers.
    AirPushLayoutFrame(modifier = modifier.airPushSecondaryPageBackground()) { metrics ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .padding(bottom = metrics.scaledDp(24f)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A Box stacks its children in order: map or consent card at the bottom, then the back
            // button at the top start, then the loading spinner at the top end.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(metrics.height(0.42f)),
            ) {
                // No WebView exists before consent, so readyWebView stays null and every map
                // effect above does nothing.
                if (isMapConsentGranted) {
                    // The factory runs when this AndroidView is first created. webView is set at
                    // once, but readyWebView only when the page calls back.
                    AndroidView(
                        factory = { viewContext ->
                            createFindMapWebView(viewContext) { view -> readyWebView = view }
                                .also { webView = it }
                        },
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    // Shown instead of the map; it only calls onMapConsentRequested, and
                    // isMapConsentGranted comes from the caller.
                    FindMapConsentCard(metrics, onMapConsentRequested, onOpenSdkLicenses)
                }
                // Drawn after the map so it stays on top; clip comes before clickable so the touch
                // ripple is rounded.
                Image(
                    painter = painterResource(R.drawable.airpush_find_back),
                    contentDescription = stringResource(R.string.find_back),
                    modifier = Modifier
                        .padding(metrics.scaledDp(12f))
                        .size(metrics.scaledDp(36f))
                        .clip(RoundedCornerShape(18.dp))
                        .clickable(onClick = onBackClick),
                )
                // Appears whenever uiState.isLoading is true, whether the map or the consent card
                // is showing.
                if (uiState.isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(metrics.scaledDp(16f))
                            .size(metrics.scaledDp(22f)),
                        color = FIND_PRIMARY,
                        strokeWidth = metrics.scaledDp(2f),
                    )
                }
            }
            // The attribution row appears only when the map is shown.
            if (isMapConsentGranted) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(0.8933f)
                        .padding(top = metrics.scaledDp(6f)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The road data credit is appended only while a navigation route is present.
                    Text(
                        text = stringResource(R.string.find_map_tile_attribution) +
                            if (uiState.navigation.route != null) " " + stringResource(R.string.find_road_attribution) else "",
                        modifier = Modifier.weight(1f),
                        color = FIND_SECONDARY_TEXT,
                        fontSize = metrics.scaledSp(10f),
                    )
                    Text(
                        text = stringResource(R.string.find_map_sdk_licenses),
                        modifier = Modifier.clickable(onClick = onOpenSdkLicenses),
                        color = FIND_PRIMARY,
                        fontSize = metrics.scaledSp(10f),
                    )
                }
            }
            Spacer(Modifier.height(metrics.scaledDp(12f)))
            // isNavigationPending comes from the permission bookkeeping, not from uiState, so the
            // button is disabled while a request is waiting.
            FindLocationCard(
                metrics = metrics,
                uiState = uiState,
                onRefresh = { onAction(FindUiAction.RefreshLocation) },
                onRing = { onAction(FindUiAction.ToggleRing) },
                onNavigation = onNavigationClick,
                isNavigationPending = isPermissionRequestPending.value,
            )
            Spacer(Modifier.height(metrics.scaledDp(16f)))
            // Receives onAction directly; its range, playback, speed and refresh taps all become
            // FindUiActions.
            FindTrajectoryCard(metrics = metrics, uiState = uiState, onAction = onAction)
        }
    }
}

/**
 * The map page needs JavaScript. File and content access are turned off and page geolocation is
 * disabled; the phone's position reaches the page only through setPhone.
 */
@SuppressLint("SetJavaScriptEnabled")
private fun createFindMapWebView(
    context: android.content.Context,
    onMapReady: (WebView) -> Unit,
): WebView = WebView(context).apply {
    settings.javaScriptEnabled = true
    settings.allowFileAccess = false
    settings.allowContentAccess = false
    settings.setGeolocationEnabled(false)
    // Matches the page's body color, so the view shows the same gray before the page has drawn.
    setBackgroundColor(android.graphics.Color.parseColor("#E8EBF0"))
    // The client receives onMapReady, which is the only place readyWebView gets set.
    webViewClient = MapWebViewClient(context, onMapReady)
    // The base URL puts the inline page on the asset host, so its root-relative script paths are
    // requested there; no history URL is given.
    loadDataWithBaseURL(FIND_MAP_BASE_URL, FIND_MAP_HTML, "text/html", "utf-8", null)
}

/**
 * [[latitude, longitude], ...] in trajectory order; setTrack takes it as JSON text.
 */
private fun pointsJson(points: List<LocationPoint>): String {
    // Builds one two-element array per point. For example, points (31.2,121.5) and (31.3,121.6)
    // give [[31.2,121.5],[31.3,121.6]], and an empty list gives [].
    val array = JSONArray()
    points.forEach { point -> array.put(JSONArray().put(point.latitude).put(point.longitude)) }
    return array.toString()
}

/**
 * Fills the whole map box with the page's gray, so the consent card occupies the same space the
 * map would.
 */
@Composable
private fun FindMapConsentCard(
    metrics: AirPushLayoutMetrics,
    onMapConsentRequested: () -> Unit,
    onOpenSdkLicenses: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFE8EBF0))
            .padding(horizontal = metrics.scaledDp(32f)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.airpush_find_map),
            contentDescription = null,
            modifier = Modifier.size(metrics.scaledDp(48f)),
        )
        Spacer(Modifier.height(metrics.scaledDp(10f)))
        Text(
            text = stringResource(R.string.find_map_authorization),
            color = AirPushColors.textPrimary,
            fontSize = metrics.scaledSp(13f),
        )
        Spacer(Modifier.height(metrics.scaledDp(12f)))
        // Always enabled and highlighted, since consent is the only way forward from this card.
        FindButton(metrics, stringResource(R.string.find_confirm), true, onMapConsentRequested)
        Spacer(Modifier.height(metrics.scaledDp(8f)))
        Text(
            text = stringResource(R.string.find_map_sdk_licenses),
            modifier = Modifier.clickable(onClick = onOpenSdkLicenses),
            color = FIND_PRIMARY,
            fontSize = metrics.scaledSp(11f),
        )
    }
}

/**
 * The rows below the header (accuracy, capture time and address) appear only when a location
 * exists. The Bluetooth status and the two buttons appear in every case.
 */
@Composable
private fun FindLocationCard(
    metrics: AirPushLayoutMetrics,
    uiState: FindUiState,
    onRefresh: () -> Unit,
    onRing: () -> Unit,
    onNavigation: () -> Unit,
    isNavigationPending: Boolean,
) {
    val location = uiState.location
    DeviceSectionCard(metrics) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The header icon switches to the empty variant when there is no location.
            Image(
                painter = painterResource(
                    if (location == null) R.drawable.airpush_find_empty else R.drawable.airpush_find_location,
                ),
                contentDescription = null,
                modifier = Modifier.size(metrics.scaledDp(22f)),
            )
            Spacer(Modifier.width(metrics.scaledDp(8f)))
            Text(
                text = stringResource(R.string.find_device_title),
                modifier = Modifier.weight(1f),
                color = AirPushColors.textPrimary,
                fontSize = metrics.scaledSp(16f),
                fontWeight = FontWeight.Bold,
            )
            // clickable is applied before padding, so the whole 28-unit square takes taps while
            // the icon sits 4 units inside it. Taps are ignored while loading.
            Image(
                painter = painterResource(R.drawable.airpush_find_refresh),
                contentDescription = stringResource(R.string.find_refresh_trajectory),
                modifier = Modifier
                    .size(metrics.scaledDp(28f))
                    .clickable(enabled = !uiState.isLoading, onClick = onRefresh)
                    .padding(metrics.scaledDp(4f)),
            )
        }
        Spacer(Modifier.height(metrics.scaledDp(8f)))
        // The source line is shown even without a location, in which case sourceText picks the
        // no-source text.
        Text(
            text = stringResource(sourceText(uiState.sync.source, location)),
            color = FIND_SECONDARY_TEXT,
            fontSize = metrics.scaledSp(12f),
        )
        if (location != null) {
            // Rounded to whole meters with Locale.US, so 12.6 prints as 13 whatever the device
            // language.
            location.accuracyMeters?.let { accuracy ->
                Text(
                    text = stringResource(R.string.find_source_accuracy, String.format(Locale.US, "%.0f", accuracy)),
                    color = FIND_SECONDARY_TEXT,
                    fontSize = metrics.scaledSp(12f),
                )
            }
            // Uses the device's default locale in short date and time style, unlike the fixed US
            // format used for numbers.
            Text(
                text = stringResource(
                    R.string.find_capture_time,
                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(location.timestampMillis)),
                ),
                color = FIND_SECONDARY_TEXT,
                fontSize = metrics.scaledSp(12f),
            )
            // A null or blank address shows no row at all.
            uiState.address?.takeIf { it.isNotBlank() }?.let { address ->
                Text(text = address, color = AirPushColors.textPrimary, fontSize = metrics.scaledSp(13f))
            }
        }
        // Shown whether or not a location exists; bluetoothStatusText decides between cached, no
        // fix, unavailable and waiting.
        bluetoothStatusText(uiState)?.let { statusRes ->
            Text(text = stringResource(statusRes), color = FIND_SECONDARY_TEXT, fontSize = metrics.scaledSp(12f))
        }
        Spacer(Modifier.height(metrics.scaledDp(12f)))
        Row(horizontalArrangement = Arrangement.spacedBy(metrics.scaledDp(8f))) {
            // Always enabled; its highlight follows uiState.isRingEnabled, so the same tap turns
            // ringing on and off.
            FindButton(
                metrics = metrics,
                text = stringResource(R.string.find_device_action),
                isEnabled = true,
                onClick = onRing,
                iconRes = R.drawable.airpush_find_action,
                isHighlighted = uiState.isRingEnabled,
                modifier = Modifier.weight(1f),
            )
            // The label and highlight follow navigation.isActive, and the button is disabled only
            // while a permission request is pending.
            FindButton(
                metrics = metrics,
                text = stringResource(
                    if (uiState.navigation.isActive) R.string.find_navigation_stop else R.string.find_open_in_map,
                ),
                isEnabled = !isNavigationPending,
                onClick = onNavigation,
                iconRes = R.drawable.airpush_find_location,
                isHighlighted = uiState.navigation.isActive,
                modifier = Modifier.weight(1f),
            )
        }
        navigationStatusText(uiState.navigation)?.let { status ->
            Spacer(Modifier.height(metrics.scaledDp(8f)))
            // Red only when the line comes from a failure code, grey for planning, distance or
            // waiting text.
            Text(
                text = status,
                color = if (uiState.navigation.failureCode != null) FIND_FAILURE_TEXT else FIND_SECONDARY_TEXT,
                fontSize = metrics.scaledSp(12f),
            )
        }
    }
}

@Composable
private fun FindTrajectoryCard(
    metrics: AirPushLayoutMetrics,
    uiState: FindUiState,
    onAction: (FindUiAction) -> Unit,
) {
    DeviceSectionCard(metrics) {
        Text(
            text = stringResource(R.string.find_trajectory_playback),
            color = AirPushColors.textPrimary,
            fontSize = metrics.scaledSp(16f),
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(metrics.scaledDp(10f)))
        Row(horizontalArrangement = Arrangement.spacedBy(metrics.scaledDp(8f))) {
            // Every range button is disabled during loading. Only the button whose day count
            // equals selectedDays gets the check icon and the highlight.
            FIND_RANGES.forEach { (days, titleRes) ->
                FindButton(
                    metrics = metrics,
                    text = stringResource(titleRes),
                    isEnabled = !uiState.isLoading,
                    onClick = { onAction(FindUiAction.SelectRange(days)) },
                    iconRes = if (uiState.selectedDays == days) R.drawable.airpush_find_check else null,
                    isHighlighted = uiState.selectedDays == days,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        Spacer(Modifier.height(metrics.scaledDp(10f)))
        // With no points the playback controls are replaced by a message, so the index arithmetic
        // below never runs on an empty list.
        if (uiState.trajectory.isEmpty()) {
            Text(
                text = stringResource(R.string.find_no_trajectory),
                color = FIND_SECONDARY_TEXT,
                fontSize = metrics.scaledSp(12f),
            )
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // True on the last point or beyond it, e.g. with 10 points lastIndex is 9 and
                // index 9 shows replay. Playing takes precedence over both other icons.
                val isAtEnd = uiState.playbackIndex >= uiState.trajectory.lastIndex
                Image(
                    painter = painterResource(
                        when {
                            uiState.isPlaying -> R.drawable.airpush_find_pause
                            isAtEnd -> R.drawable.airpush_find_replay
                            else -> R.drawable.airpush_find_play
                        },
                    ),
                    contentDescription = stringResource(
                        when {
                            uiState.isPlaying -> R.string.find_pause
                            isAtEnd -> R.string.find_replay
                            else -> R.string.find_play
                        },
                    ),
                    modifier = Modifier
                        .size(metrics.scaledDp(32f))
                        .clickable { onAction(FindUiAction.TogglePlayback) },
                )
                Spacer(Modifier.width(metrics.scaledDp(10f)))
                // Shows the index one-based, e.g. index 0 of 10 points reads 1/10.
                Text(
                    text = "${uiState.playbackIndex + 1}/${uiState.trajectory.size}",
                    modifier = Modifier.weight(1f),
                    color = FIND_SECONDARY_TEXT,
                    fontSize = metrics.scaledSp(12f),
                )
                // Minus and plus step through the accepted speeds.
                val speedIndex = FIND_PLAYBACK_SPEEDS.indexOf(uiState.playbackSpeed)
                // Enabled only above the first speed: at 1f (index 1) a tap selects 0.5f, and at
                // 0.5f the button does nothing.
                Image(
                    painter = painterResource(R.drawable.airpush_find_minus),
                    contentDescription = null,
                    modifier = Modifier
                        .size(metrics.scaledDp(24f))
                        .clickable(enabled = speedIndex > 0) {
                            onAction(FindUiAction.SelectPlaybackSpeed(FIND_PLAYBACK_SPEEDS[speedIndex - 1]))
                        },
                )
                // Float toString gives labels such as 0.5x and 1.0x.
                Text(
                    text = "${uiState.playbackSpeed}x",
                    modifier = Modifier.padding(horizontal = metrics.scaledDp(6f)),
                    color = AirPushColors.textPrimary,
                    fontSize = metrics.scaledSp(13f),
                )
                // Enabled only below the last speed: at 4f (index 3) a tap selects 8f, and 8f is
                // lastIndex, so the button is disabled there.
                Image(
                    painter = painterResource(R.drawable.airpush_find_plus),
                    contentDescription = null,
                    modifier = Modifier
                        .size(metrics.scaledDp(24f))
                        .clickable(enabled = speedIndex in 0 until FIND_PLAYBACK_SPEEDS.lastIndex) {
                            onAction(FindUiAction.SelectPlaybackSpeed(FIND_PLAYBACK_SPEEDS[speedIndex + 1]))
                        },
                )
            }
        }
        Spacer(Modifier.height(metrics.scaledDp(10f)))
        Text(
            text = stringResource(R.string.find_refresh_trajectory),
            modifier = Modifier.clickable(enabled = !uiState.isLoading) {
                // Refreshing the trajectory, like changing the range, is disabled while loading.
                onAction(FindUiAction.RefreshTrajectory)
            },
            color = FIND_PRIMARY,
            fontSize = metrics.scaledSp(13f),
        )
    }
}

/**
 * Internal, so other device screens can use the same white card. The shadow is drawn before clip
 * so it is not cut off, and clip comes before background so the white fill takes the card shape.
 */
@Composable
internal fun DeviceSectionCard(metrics: AirPushLayoutMetrics, content: @Composable () -> Unit) {
    // 0.8933 of the parent width, the same fraction as the map attribution row, so cards and
    // attribution line up.
    Column(
        modifier = Modifier
            .fillMaxWidth(0.8933f)
            .dropShadow(FIRMWARE_CARD_SHAPE, FIRMWARE_SHADOW)
            .clip(FIRMWARE_CARD_SHAPE)
            .background(Color.White)
            .padding(metrics.scaledDp(16f)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

/**
 * A disabled button looks the same as an enabled one; only clicks are blocked. isHighlighted alone
 * picks the blue fill with white text or the grey fill with primary text.
 */
@Composable
private fun FindButton(
    metrics: AirPushLayoutMetrics,
    text: String,
    isEnabled: Boolean,
    onClick: () -> Unit,
    iconRes: Int? = null,
    isHighlighted: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // clip comes before background and clickable, so both the fill and the touch ripple follow the
    // pill shape.
    Row(
        modifier = modifier
            .height(metrics.scaledDp(38f))
            .clip(RoundedCornerShape(19.dp))
            .background(if (isHighlighted) FIND_PRIMARY else Color(0xFFF2F4F8))
            .clickable(enabled = isEnabled, onClick = onClick)
            .padding(horizontal = metrics.scaledDp(12f)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (iconRes != null) {
            Image(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(metrics.scaledDp(16f)),
            )
            Spacer(Modifier.width(metrics.scaledDp(4f)))
        }
        // Held to one line, so a long label is cut off rather than making the button taller.
        Text(
            text = text,
            color = if (isHighlighted) Color.White else AirPushColors.textPrimary,
            fontSize = metrics.scaledSp(13f),
            maxLines = 1,
        )
    }
}

/**
 * Without a location the no-source text is used whatever the source says. A null source or one not
 * listed here also falls back to it.
 */
private fun sourceText(source: FindLocationSource?, location: LocationPoint?): Int =
    when {
        location == null -> R.string.find_source_none
        source == FindLocationSource.LOCAL_BLUETOOTH -> R.string.find_source_bluetooth
        source == FindLocationSource.CAR_GNSS -> R.string.find_source_gnss
        source == FindLocationSource.CAR_FUSED -> R.string.find_source_fused
        source == FindLocationSource.CAR_NETWORK -> R.string.find_source_network
        source == FindLocationSource.PHONE_ASSISTED -> R.string.find_source_phone
        else -> R.string.find_source_none
    }

/**
 * The Bluetooth request state: a timeout means the car had no fix; any other sync failure means
 * the request could not be made. With a failure and an older location on screen, that location is
 * marked as cached.
 */
private fun bluetoothStatusText(uiState: FindUiState): Int? {
    // Order decides the text. With a failure and a location on screen the result is always cached,
    // even for a timeout. Timeout without a location gives no fix, and any other failure gives
    // unavailable. With no failure, loading without a location gives waiting, and anything else
    // shows no line.
    val failureCode = uiState.sync.failureCode
    return when {
        failureCode != null && uiState.location != null -> R.string.find_bluetooth_cached
        failureCode == "find_bluetooth_timeout" -> R.string.find_bluetooth_no_fix
        failureCode != null -> R.string.find_bluetooth_unavailable
        uiState.isLoading && uiState.location == null -> R.string.find_bluetooth_waiting
        else -> null
    }
}

@Composable
private fun navigationStatusText(navigation: FindNavigationState): String? {
    // A failure code is shown even when navigation is not active, so a denied permission still
    // gets a message.
    navigation.failureCode?.let { code -> return stringResource(navigationFailureText(code)) }
    if (!navigation.isActive) return null
    val route = navigation.route
    // Planning wins over a route already present; with a route the distance is shown. Without a
    // route, a missing phone point means waiting for GPS and otherwise planning.
    return when {
        navigation.isPlanning -> stringResource(R.string.find_navigation_planning)
        route != null -> {
            val distance = stringResource(R.string.find_navigation_distance, formatMeters(route.distanceMeters))
            // The stretches at either end that lie off the routed path are added together, e.g.
            // 0.4 m plus 0.7 m gives 1.1 m. That meets the 1 m threshold, so the extra text shows
            // 1 m.
            val unplanned = route.startUnplannedMeters + route.destinationUnplannedMeters
            if (unplanned >= 1.0) {
                distance + " " + stringResource(R.string.find_navigation_unplanned, formatMeters(unplanned))
            } else {
                distance
            }
        }
        navigation.phonePoint == null -> stringResource(R.string.find_navigation_waiting_gps)
        else -> stringResource(R.string.find_navigation_planning)
    }
}

/**
 * At 1000 m and above the value is shown in kilometres with one decimal, e.g. 1234 gives 1.2 km.
 * Below that it is rounded to whole meters, so 999.6 stays in meters and prints as 1000 m.
 */
private fun formatMeters(meters: Double): String =
    if (meters >= 1000.0) String.format(Locale.US, "%.1f km", meters / 1000.0)
    else String.format(Locale.US, "%.0f m", meters)

/**
 * Codes come from PhoneNavigationLocationSource, WalkingRoutePlanner, WalkingRoadGraph and
 * FindViewModel.
 */
private fun navigationFailureText(code: String): Int =
    when (code) {
        "navigation_target_missing" -> R.string.find_navigation_target_missing
        "navigation_permission_denied" -> R.string.find_navigation_permission_denied
        "navigation_location_disabled" -> R.string.find_navigation_location_disabled
        "navigation_location_timeout" -> R.string.find_navigation_location_timeout
        "navigation_location_stale" -> R.string.find_navigation_location_stale
        "navigation_location_unavailable" -> R.string.find_navigation_location_unavailable
        "route_no_path" -> R.string.find_navigation_no_path
        "route_snap_too_far" -> R.string.find_navigation_snap_failed
        "route_area_too_large" -> R.string.find_navigation_area_limit
        "route_invalid_coordinate" -> R.string.find_navigation_invalid_coordinate
        "route_invalid_road_data" -> R.string.find_navigation_invalid_data
        "route_cache_unavailable" -> R.string.find_navigation_cache_failed
        "route_rate_limited" -> R.string.find_navigation_rate_limited
        "route_response_too_large" -> R.string.find_navigation_resource_limit
        else -> R.string.find_navigation_network_failed
    }
