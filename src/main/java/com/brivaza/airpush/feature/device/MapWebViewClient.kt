/*
 * Serves the map page's files from app assets and signals readiness at most once per page load.
 * onPageStarted opens a new load generation. onPageFinished probes the page with JavaScript and
 * calls onMapReady only if the answer belongs to the current load and readiness has not yet been
 * signalled.
 */
package com.brivaza.airpush.feature.device

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.io.IOException

internal class MapWebViewClient(
    private val context: Context,
    private val onMapReady: (WebView) -> Unit,
) : WebViewClient() {
    private var loadGeneration = 0L
    private var isReadyNotified = false

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        loadGeneration += 1
        isReadyNotified = false
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val uri = request.url
        // Requests with other schemes or hosts pass through to default handling.
        if (uri.scheme != "https" || uri.host != "appassets.androidplatform.net") return super.shouldInterceptRequest(view, request)
        val mimeType = FIND_MAP_ASSET_TYPES[uri.path.orEmpty()]
        // && binds tighter than ||, so any explicit port other than 443 is rejected; -1 means no
        // port was given. For example, port 8443 gets an empty 404.
        if (request.method != "GET" || mimeType == null || uri.port != -1 && uri.port != 443) {
            return WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))
        }
        val assetPath = uri.path.orEmpty().removePrefix("/assets/")
        return try {
            // PNG is binary, so it gets no text encoding; the other listed types are read as
            // UTF-8.
            WebResourceResponse(mimeType, if (mimeType == "image/png") null else "UTF-8", context.assets.open(assetPath))
        } catch (error: IOException) {
            Log.e("AirPushFindScreen", "event=find_map_asset_failed asset=$assetPath error_type=${error.javaClass.simpleName}")
            WebResourceResponse("text/plain", "UTF-8", 500, "Asset Unavailable", emptyMap(), ByteArrayInputStream(ByteArray(0)))
        }
    }

    override fun onPageFinished(view: WebView, url: String?) {
        val generation = loadGeneration
        view.evaluateJavascript("window.airpushMapReady===true&&typeof L==='object'&&typeof map==='object'&&map instanceof L.Map&&typeof setTrack==='function'") { result ->
            // Ignore results that belong to an earlier page load.
            if (generation != loadGeneration) return@evaluateJavascript
            // evaluateJavascript returns the value as JSON, so a true result arrives as the string
            // "true".
            if (!isReadyNotified && result == "true") {
                isReadyNotified = true
                onMapReady(view)
            } else if (!isReadyNotified) {
                Log.e("AirPushFindScreen", "event=find_map_initialization_failed")
            }
        }
    }
}
