/*
 * Shows a full-screen dialog with a WebView map of fleet cars and a menu for members, invitations
 * and leaving, and limits that WebView to bundled assets and one tile host. showFleetMap builds
 * the dialog, loads inline HTML against a fixed base origin, and starts a handler loop that asks
 * the view model for map data. updateCars and updateStatus are the entry points that push results
 * back into the page and the status line. The WebView, readiness flag, poll runnable and status
 * view are shared fields that the dialog's dismiss listener resets. hasMapConsent is re-checked at
 * build, page load, every poll and every request, so withdrawal closes the map on the next poll.
 */
package com.brivaza.airpush.phone.fleet

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import com.brivaza.airpush.feature.mine.FleetUiAction
import com.brivaza.airpush.feature.mine.FleetViewModel
import com.brivaza.airpush.phone.R
import com.brivaza.airpush.phone.host.StatusSink
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.Locale

class FleetMapController(
    private val activity: Activity,
    private val mainHandler: Handler,
    private val fleetViewModel: FleetViewModel,
    private val statusSink: StatusSink,
    /** Live privacy gate for map presentation, refresh, and bridge output. */
    private val hasMapConsent: () -> Boolean,
    /** Device ID sent with fleet map, invitation and leave actions. */
    private val fleetDeviceId: () -> String
) {
    // ---- 车队地图 UI 状态 ----
    var activeFleetMapDialog: Dialog? = null
        private set
    /**
     * The current map WebView; async callbacks compare against it so a replaced or destroyed view
     * is ignored.
     */
    private var fleetWebView: WebView? = null
    /**
     * Becomes true only after the page's script check in onPageFinished returns "true"; updateCars
     * sends nothing while it is false.
     */
    private var fleetMapReady = false
    /**
     * The pending poll runnable, kept so stopPolling and the dismiss listener can remove it from
     * mainHandler.
     */
    private var fleetPoll: Runnable? = null
    /**
     * Status line under the map, written by updateStatus; null when no map dialog is open.
     */
    private var fleetMapStatus: TextView? = null

    private val cBg = Color.parseColor("#F2F2F7")
    private val cCard = Color.parseColor("#FFFFFF")
    private val cText = Color.parseColor("#1C1C1E")
    private val cSub = Color.parseColor("#8E8E93")
    private val cAccent = Color.parseColor("#007AFF")

    /**
     * Does nothing without consent; otherwise each call builds a new dialog and WebView and
     * rebinds the shared fields to them.
     */
    fun showFleetMap(fleet: JSONObject) {
        if (!hasMapConsent()) return
        // A missing or blank "name" falls back to the localized default title; the menu uses the
        // same rule.
        val title = fleet.optString("name").ifBlank { activity.getString(R.string.ui_my_fleet) }

        val dlg = Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(cBg)
        }

        val titleView = TextView(activity).apply {
            text = title; textSize = 18f; setTextColor(cText); typeface = Typeface.DEFAULT_BOLD
            // Zero width with weight 1 lets the title fill the space between the two buttons and
            // ellipsize, instead of pushing the menu button off screen.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            gravity = Gravity.CENTER
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        }
        val top = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(cCard); setPadding(dp(6), dp(8), dp(6), dp(8))
        }
        val backBtn = TextView(activity).apply {
            text = activity.getString(R.string.ui_back); textSize = 16f; setTextColor(cAccent)
            setPadding(dp(10), dp(6), dp(10), dp(6)); isClickable = true
            setOnClickListener { dlg.dismiss() }
        }
        val menuBtn = TextView(activity).apply {
            text = "⋯"; textSize = 22f; setTextColor(cAccent)
            setPadding(dp(14), dp(2), dp(14), dp(6)); isClickable = true
            // The menu receives the map dialog so a confirmed leave can re-register it as the
            // active dialog.
            setOnClickListener { showFleetMenu(fleet, dlg) }
        }
        top.addView(backBtn); top.addView(titleView); top.addView(menuBtn)
        root.addView(top)

        val web = WebView(activity).apply {
            configurePrivacyMapWebView(this)
            setBackgroundColor(Color.parseColor("#E8EBF0"))
            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(
                    view: WebView?,
                    request: WebResourceRequest?
                ): WebResourceResponse? {
                    // Requests to the bundled asset origin never reach the network;
                    // localMapResponse answers them from the app's assets or with an error status.
                    if (request != null && request.url?.host == FLEET_MAP_ASSET_HOST) {
                        return localMapResponse(request)
                    }
                    // Other requests go to the network only when they are approved tile URLs
                    // fetched with GET; returning a non-null empty response for everything else
                    // keeps the WebView from loading it.
                    return if (isApprovedMapResource(request?.url) && request?.method == "GET") {
                        super.shouldInterceptRequest(view, request)
                    } else {
                        blockedMapResponse()
                    }
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean = !isApprovedMapResource(request?.url)
                override fun onPageFinished(v: WebView?, url: String?) {
                    // 该回调可能晚于撤销同意；确认 WebView 未被替换后再写地图状态。
                    if (v != null && v == fleetWebView && hasMapConsent()) {
                        // The script yields JSON "true" only when Leaflet, the map object and
                        // setFleetCars all exist, i.e. the bundled scripts loaded; a failed asset
                        // leaves fleetMapReady false.
                        v.evaluateJavascript(
                            "typeof L==='object'&&typeof map==='object'&&map instanceof L.Map&&" +
                                "typeof setFleetCars==='function'"
                        ) { result ->
                            if (v == fleetWebView && hasMapConsent()) {
                                // Checked again inside the callback because it runs
                                // asynchronously, possibly after the dialog closed or consent was
                                // withdrawn.
                                fleetMapReady = (result == "true")
                            }
                        }
                    }
                }
            }
            // The HTML is passed inline, but the base URL gives it the asset origin, so its
            // root-relative /assets/ links resolve to that host and are served by
            // localMapResponse.
            loadDataWithBaseURL(FLEET_MAP_BASE_URL, FLEET_MAP_HTML, "text/html", "utf-8", null)
        }
        // Reset here so updateCars cannot target this new page before its own readiness check
        // passes.
        fleetWebView = web; fleetMapReady = false
        root.addView(web, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val statusView = TextView(activity).apply {
            text = activity.getString(R.string.fleet_map_refreshing)
            textSize = 12f; setTextColor(cSub); setBackgroundColor(cCard)
            setPadding(dp(16), dp(10), dp(16), dp(10))
        }
        fleetMapStatus = statusView; activeFleetMapDialog = dlg
        root.addView(statusView)

        // Map attribution; the "Leaflet" label links to its license page.
        val attributionView = TextView(activity).apply {
            val attributionText = activity.getString(R.string.fleet_map_attribution)
            val marker = "Leaflet"
            // indexOf gives -1 when the localized text lacks the label; then no link is attached
            // and only a warning is logged.
            val attributionStart = attributionText.indexOf(marker)
            text = SpannableString(attributionText).apply {
                if (attributionStart >= 0) {
                    setSpan(
                        object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                // A tap can arrive while the dialog is closing; no activity is
                                // started from a finishing or destroyed activity.
                                if (!dlg.isShowing || activity.isFinishing ||
                                    activity.isDestroyed) return
                                try {
                                    activity.startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(LEAFLET_LICENSE_URL)
                                        )
                                    )
                                } catch (error: RuntimeException) {
                                    // ActivityNotFoundException is a RuntimeException, so a device
                                    // with no handler for the link ends up here and the user gets
                                    // a status message instead of a crash.
                                    Log.w(
                                        "AirPushFleetMap",
                                        "event=fleet_map_license_failed type=" +
                                            error.javaClass.simpleName
                                    )
                                    statusSink.setStatus(
                                        activity.getString(
                                            com.brivaza.airpush.feature.mine.R.string
                                                .privacy_document_link_open_failed
                                        )
                                    )
                                }
                            }
                        },
                        attributionStart,
                        attributionStart + marker.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                } else {
                    Log.w(
                        "AirPushFleetMap",
                        "event=fleet_map_license_failed type=missing_label"
                    )
                }
            }
            // Without LinkMovementMethod the ClickableSpan would render but never receive taps.
            movementMethod = LinkMovementMethod.getInstance()
            setLinkTextColor(cAccent)
            textSize = 12f; setTextColor(cText); setBackgroundColor(cCard)
            setPadding(dp(16), dp(4), dp(16), dp(8))
        }
        root.addView(attributionView)
        dlg.setContentView(root)

        val poll = object : Runnable {
            override fun run() {
                // Dismissing runs the dismiss listener, which tears down the WebView; the runnable
                // is not reposted.
                if (!hasMapConsent()) {
                    fleetPoll = null
                    dlg.dismiss()
                    return
                }
                fleetViewModel.onAction(FleetUiAction.LoadMap(fleetDeviceId()))
                // Each run reschedules itself, so only removeCallbacks or the consent check ends
                // the loop. Timeline: first load at 600 ms, then at 15.6 s, 30.6 s and so on.
                mainHandler.postDelayed(this, 15000L)
            }
        }
        fleetPoll = poll
        dlg.setOnDismissListener {
            // Callbacks are removed first so a pending poll cannot fire for a closed map.
            mainHandler.removeCallbacks(poll); if (fleetPoll === poll) fleetPoll = null
            runCatching { web.destroy() }
            if (fleetWebView === web) {
                fleetWebView = null
                fleetMapReady = false
            }
            // Identity checks leave these fields alone when a newer dialog has already replaced
            // them.
            if (activeFleetMapDialog === dlg) activeFleetMapDialog = null
            if (fleetMapStatus === statusView) fleetMapStatus = null
        }
        dlg.show()
        // 首次刷新延迟 600ms，之后每 15 秒轮询一次
        mainHandler.postDelayed(poll, 600L)
    }

    fun updateCars(cars: JSONArray) {
        // Backslashes are doubled before quotes are escaped so the added escapes are not doubled
        // again. Example: a name O'Neil becomes O\'Neil inside the single-quoted JS string; in the
        // opposite order it would become O\\'Neil and end the string early.
        val escaped = cars.toString().replace("\\", "\\\\").replace("'", "\\'")
        // Updates are not queued, so data that arrives before the readiness check passes is
        // dropped.
        if (fleetMapReady) fleetWebView?.evaluateJavascript("setFleetCars('$escaped');", null)
    }

    fun updateStatus(text: String) {
        // No-op when no map is open, because the field is cleared on dismiss.
        fleetMapStatus?.text = text
    }

    fun dismiss() {
        // Dismissal runs the listener set in showFleetMap, so this also stops polling and destroys
        // the WebView.
        activeFleetMapDialog?.dismiss()
    }

    fun stopPolling() {
        // Stops only the loop; the dialog and WebView stay open, and polling restarts only with a
        // new showFleetMap call.
        fleetPoll?.let(mainHandler::removeCallbacks)
        fleetPoll = null
    }

    // ---- 车队菜单：成员 + 邀请 + 退出 / 解散 ----
    private fun showFleetMenu(fleet: JSONObject, mapDlg: Dialog) {
        // Ownership changes only the button and confirmation texts; owners and members both
        // confirm with the same Leave action.
        val isOwner = fleet.optBoolean("is_owner")
        val members = fleet.optJSONArray("members") ?: JSONArray()
        // Each member becomes "· name" plus owner and self suffixes; a null entry yields "· " with
        // no name, and a missing array gives zero members and empty text.
        val memberLines = (0 until members.length()).joinToString("\n") { i ->
            val m = members.optJSONObject(i)
            "· " + (m?.optString("name") ?: "") +
                (if (m?.optBoolean("is_owner") == true) activity.getString(R.string.ui_fleet_owner_suffix) else "") +
                (if (m?.optBoolean("self") == true) activity.getString(R.string.ui_self_suffix) else "")
        }
        AlertDialog.Builder(activity)
            .setTitle(fleet.optString("name").ifBlank { activity.getString(R.string.ui_my_fleet) })
            .setMessage(activity.getString(R.string.ui_fleet_members_message, members.length(), memberLines))
            .setPositiveButton(activity.getString(R.string.ui_invite_members)) { _, _ ->
                statusSink.setStatus(activity.getString(R.string.fleet_invitation_creating))
                // The device ID is read when the button is tapped, not when the menu opens.
                fleetViewModel.onAction(FleetUiAction.CreateInvitation(fleetDeviceId()))
            }
            .setNeutralButton(
                if (isOwner) activity.getString(R.string.ui_disband_fleet)
                else activity.getString(R.string.ui_leave_fleet)
            ) { _, _ ->
                AlertDialog.Builder(activity)
                    .setTitle(
                        if (isOwner) activity.getString(R.string.ui_disband_fleet)
                        else activity.getString(R.string.ui_leave_fleet)
                    )
                    .setMessage(
                        if (isOwner) activity.getString(R.string.ui_disband_confirm)
                        else activity.getString(R.string.ui_leave_confirm)
                    )
                    .setPositiveButton(activity.getString(R.string.ui_confirm)) { _, _ ->
                        activeFleetMapDialog = mapDlg
                        // The line above re-points activeFleetMapDialog at this map dialog, so
                        // dismiss() targets it even if the field was cleared or replaced while the
                        // menu was open.
                        statusSink.setStatus(activity.getString(R.string.fleet_leaving))
                        fleetViewModel.onAction(FleetUiAction.Leave(fleetDeviceId()))
                    }
                    .setNegativeButton(activity.getString(R.string.ui_cancel), null)
                    .show()
            }
            .setNegativeButton(activity.getString(R.string.ui_close), null)
            .show()
    }

    // 车队地图 WebView：内置 Leaflet + 高德瓦片；关闭存储、文件访问、定位与第三方 Cookie。
    private fun configurePrivacyMapWebView(webView: WebView) {
        webView.settings.apply {
            // JavaScript is the one capability turned on, since Leaflet and setFleetCars need it;
            // storage, file and content access, pop-up windows, geolocation, form saving and mixed
            // content stay off.
            javaScriptEnabled = true
            domStorageEnabled = false
            databaseEnabled = false
            allowFileAccess = false
            allowContentAccess = false
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setGeolocationEnabled(false)
            saveFormData = false
            safeBrowsingEnabled = true
        }
        // Applied per WebView instance, so each new map dialog sets it again through this method.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false)
    }

    /** Bundled asset origin routes plus Gaode basemap tile routes, HTTPS only. */
    internal fun isApprovedMapResource(uri: Uri?): Boolean {
        // Consent is checked per URL, so once it is withdrawn every tile and navigation is refused
        // even while the page stays open.
        if (!hasMapConsent() || uri == null) return false
        if (!uri.scheme.equals("https", ignoreCase = true)) return false
        if (!uri.userInfo.isNullOrEmpty()) return false
        // -1 means the URL names no port. Example: an explicit port 8443 on a tile host is
        // rejected, while :443 passes.
        if (uri.port != -1 && uri.port != 443) return false

        // Lowercased so a mixed-case host still matches the constant and the regex.
        val host = uri.host.orEmpty().lowercase(Locale.US)
        val path = uri.path.orEmpty()
        if (host == FLEET_MAP_ASSET_HOST) {
            // On the asset host only the exact page URL or an allowlisted asset path passes.
            return uri.toString() == FLEET_MAP_BASE_URL || path in FLEET_MAP_ASSET_TYPES
        }
        // Example: host webrd03 with path /appmaptile and any query passes, since the query is not
        // checked; webrd05, or any other path, fails.
        return Regex("webrd0[1-4]\\.is\\.autonavi\\.com").matches(host) && path == "/appmaptile"
    }

    internal fun localMapResponse(request: WebResourceRequest): WebResourceResponse {
        val uri = request.url
        // The map serves as both allowlist and MIME table; an unlisted path gives null and
        // therefore a 404.
        val mime = FLEET_MAP_ASSET_TYPES[uri.path.orEmpty()]
        // Stricter than isApprovedMapResource: queries and fragments are also refused, so
        // leaflet.js with "?v=2" gets a 404.
        val canServe = hasMapConsent() &&
            uri.scheme == "https" &&
            uri.userInfo.isNullOrEmpty() &&
            (uri.port == -1 || uri.port == 443) &&
            request.method == "GET" &&
            uri.query == null &&
            uri.fragment == null &&
            mime != null
        if (!canServe) {
            return WebResourceResponse(
                "text/plain",
                "UTF-8",
                404,
                "Not Found",
                emptyMap(),
                ByteArrayInputStream(ByteArray(0))
            )
        }

        // Example: "/assets/leaflet-1.9.4/leaflet.js" becomes "leaflet-1.9.4/leaflet.js", a path
        // relative to the app's assets root.
        val assetPath = uri.path.orEmpty().removePrefix("/assets/")
        return try {
            // PNG data is binary, so it gets no charset; the script and stylesheet are declared as
            // UTF-8.
            WebResourceResponse(
                mime,
                if (mime == "image/png") null else "UTF-8",
                activity.assets.open(assetPath)
            )
        } catch (error: IOException) {
            // A missing asset yields a 500 and a log naming the file; the page's readiness check
            // then fails and cars are never drawn.
            Log.e(
                "AirPushFleetMap",
                "event=fleet_map_asset_failed asset=" + assetPath + " type=" +
                    error.javaClass.simpleName
            )
            WebResourceResponse(
                "text/plain",
                "UTF-8",
                500,
                "Asset Unavailable",
                emptyMap(),
                ByteArrayInputStream(ByteArray(0))
            )
        }
    }

    /**
     * A non-null empty body makes the WebView use it in place of a network fetch.
     */
    internal fun blockedMapResponse(): WebResourceResponse =
        WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))

    /**
     * Truncates toward zero. Example: at density 2.75, dp(6) = 16.5, which becomes 16 px.
     */
    private fun dp(v: Int): Int = (v * activity.resources.displayMetrics.density).toInt()

    companion object {
        // ---- 车队地图（Leaflet + 高德 GCJ-02 瓦片）----
        // 中国大陆范围内的车辆坐标先由 WGS-84 转为 GCJ-02 再绘制，以对齐高德瓦片；范围外坐标原样放置。
        // Leaflet files are served from bundled assets under this origin by localMapResponse.
        private const val FLEET_MAP_ASSET_HOST = "appassets.androidplatform.net"
        // Also used as an exact string match in isApprovedMapResource, so the page URL itself
        // counts as approved.
        private const val FLEET_MAP_BASE_URL = "https://$FLEET_MAP_ASSET_HOST/fleet/index.html"
        private const val LEAFLET_LICENSE_URL =
            "https://github.com/Leaflet/Leaflet/blob/v1.9.4/LICENSE"
        // Keys are full URL paths as requested by the page, not asset-relative paths.
        private val FLEET_MAP_ASSET_TYPES = mapOf(
            "/assets/leaflet-1.9.4/leaflet.js" to "application/javascript",
            "/assets/leaflet-1.9.4/leaflet.css" to "text/css",
            "/assets/leaflet-1.9.4/images/layers.png" to "image/png",
            "/assets/leaflet-1.9.4/images/layers-2x.png" to "image/png",
            "/assets/leaflet-1.9.4/images/marker-icon.png" to "image/png",
            "/assets/leaflet-1.9.4/images/marker-icon-2x.png" to "image/png",
            "/assets/leaflet-1.9.4/images/marker-shadow.png" to "image/png"
        )
        // The page creates a map with a tile layer spread over four subdomains. setFleetCars takes
        // a JSON string, ignores input that does not parse, removes all earlier markers, and skips
        // cars without lat or lng. For each car it adds a colored dot and a non-interactive label:
        // grey if offline, blue for the own car, green otherwise, with the name HTML-escaped and
        // the speed rounded. The view is fitted only on the first non-empty update: one car sets
        // zoom 15, several fit bounds capped at 16. Later updates keep the user's pan and zoom.
        private const val FLEET_MAP_HTML = """<!DOCTYPE html><html><head><meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1">
<link rel="stylesheet" href="/assets/leaflet-1.9.4/leaflet.css"/>
<script src="/assets/leaflet-1.9.4/leaflet.js"></script>
<style>html,body,#m{height:100%;margin:0;background:#E8EBF0}
  .lbl{background:#fff;border-radius:12px;padding:2px 7px;font:600 12px -apple-system,sans-serif;
       color:#1C1C1E;box-shadow:0 1px 4px rgba(0,0,0,.25);white-space:nowrap;border:none}
  .lbl.self{background:#007AFF;color:#fff}.lbl.off{background:#C7C7CC;color:#fff}
  .lbl .sp{color:#34C759;font-weight:700}.lbl.self .sp{color:#fff}
</style></head>
<body><div id="m"></div><script>
var map=L.map('m',{zoomControl:false,attributionControl:false}).setView([34,108],4);
L.control.zoom({position:'topright'}).addTo(map);
L.tileLayer('https://webrd0{s}.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scale=1&style=8&x={x}&y={y}&z={z}',
  {subdomains:['1','2','3','4'],maxZoom:19,minZoom:3}).addTo(map);
function outCN(lat,lng){return(lng<72.004||lng>137.847||lat<0.834||lat>55.833);}
function wgs2gcj(lat,lng){
  if(outCN(lat,lng))return[lat,lng];
  var a=6378245.0,ee=0.00669342162296594323;
  function tl(x,y){var r=-100+2*x+3*y+0.2*y*y+0.1*x*y+0.2*Math.sqrt(Math.abs(x));r+=(20*Math.sin(6*x*Math.PI)+20*Math.sin(2*x*Math.PI))*2/3;r+=(20*Math.sin(y*Math.PI)+40*Math.sin(y/3*Math.PI))*2/3;r+=(160*Math.sin(y/12*Math.PI)+320*Math.sin(y*Math.PI/30))*2/3;return r;}
  function tn(x,y){var r=300+x+2*y+0.1*x*x+0.1*x*y+0.1*Math.sqrt(Math.abs(x));r+=(20*Math.sin(6*x*Math.PI)+20*Math.sin(2*x*Math.PI))*2/3;r+=(20*Math.sin(x*Math.PI)+40*Math.sin(x/3*Math.PI))*2/3;r+=(150*Math.sin(x/12*Math.PI)+300*Math.sin(x/30*Math.PI))*2/3;return r;}
  var dLat=tl(lng-105,lat-35),dLng=tn(lng-105,lat-35);
  var rad=lat/180*Math.PI,m=Math.sin(rad);m=1-ee*m*m;var sm=Math.sqrt(m);
  dLat=(dLat*180)/((a*(1-ee))/(m*sm)*Math.PI);dLng=(dLng*180)/(a/sm*Math.cos(rad)*Math.PI);
  return[lat+dLat,lng+dLng];
}
var markers=[],fitted=false;
function esc(s){return(s||'').replace(/[&<>]/g,function(c){return{'&':'&amp;','<':'&lt;','>':'&gt;'}[c];});}
function setFleetCars(str){
  var cars;try{cars=JSON.parse(str);}catch(e){return;}
  markers.forEach(function(m){map.removeLayer(m);});markers=[];
  var pts=[];
  cars.forEach(function(c){
    if(c.lat==null||c.lng==null)return;
    var g=wgs2gcj(c.lat,c.lng),self=!!c.self,off=!c.online;
    var cls='lbl'+(self?' self':'')+(off?' off':'');
    var sp=off?'离线':('<span class="sp">'+Math.round(c.speed_kmh||0)+'</span> km/h');
    var dot=off?'#C7C7CC':(self?'#007AFF':'#34C759');
    var ico=L.divIcon({className:'',html:'<div class="'+cls+'">'+esc(c.name)+' · '+sp+'</div>',iconAnchor:[0,26]});
    markers.push(L.circleMarker(g,{radius:8,color:'#fff',weight:3,fillColor:dot,fillOpacity:1}).addTo(map));
    markers.push(L.marker(g,{icon:ico,interactive:false}).addTo(map));
    pts.push(g);
  });
  if(pts.length&&!fitted){
    if(pts.length===1)map.setView(pts[0],15);
    else map.fitBounds(L.latLngBounds(pts),{padding:[48,48],maxZoom:16});
    fitted=true;
  }
}
</script></body></html>"""
    }
}
