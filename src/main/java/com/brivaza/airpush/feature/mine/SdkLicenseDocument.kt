/*
 * Shows a bundled HTML notice of third-party SDK licenses inside Compose. The asset is read on the
 * IO dispatcher into a Result. While that Result is pending a spinner is shown, and if it failed
 * an error text is shown. Once the HTML is loaded, a WebView loads a fixed https URL whose
 * response is served from the string in memory. The WebView client lets only that exact URL
 * through and answers every other request with an empty 403. The settings turn off scripts,
 * storage, file access and network loads, and text zoom follows the system font scale.
 */
package com.brivaza.airpush.feature.mine

import android.content.Context
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import java.io.ByteArrayInputStream
import java.io.IOException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun SdkLicenseDocument(
    modifier: Modifier
) {
    val context = LocalContext.current
    // Read at composition and applied in the update lambda as textZoom percent; for example, 1.15
    // becomes 115. A tiny scale that rounds to 0 is raised to 1.
    val fontScale = LocalDensity.current.fontScale
    // Null means still loading. The producer is keyed on context, so it reruns if the context
    // changes.
    val legalHtmlResult by produceState<Result<String>?>(
        initialValue = null,
        context
    ) {
        value = withContext(Dispatchers.IO) {
            loadSdkLicenseDocument(context)
        }
    }
    // This is null both while loading and after a failure; the check on isFailure below tells the
    // two apart.
    val legalHtml = legalHtmlResult?.getOrNull()
    if (legalHtml == null) {
        Box(
            modifier = modifier,
            contentAlignment = Alignment.Center
        ) {
            if (legalHtmlResult?.isFailure == true) {
                Text(stringResource(R.string.privacy_document_link_open_failed))
            } else {
                CircularProgressIndicator()
            }
        }
        // Returning early means the WebView is built only once the HTML exists, so the factory
        // captures a non-null legalHtml.
        return
    }

    AndroidView(
        modifier = modifier.fillMaxSize(),
        factory = { viewContext ->
            WebView(viewContext).apply {
                setBackgroundColor(android.graphics.Color.WHITE)
                settings.apply {
                    javaScriptEnabled = false
                    domStorageEnabled = false
                    databaseEnabled = false
                    allowFileAccess = false
                    allowContentAccess = false
                    // Real network fetches are blocked; the license URL still renders because
                    // shouldInterceptRequest answers it locally.
                    blockNetworkLoads = true
                    blockNetworkImage = true
                    mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    setGeolocationEnabled(false)
                    setSupportMultipleWindows(false)
                    builtInZoomControls = true
                    displayZoomControls = false
                    setSupportZoom(true)
                }
                // Serves the loaded HTML for the license URL only; every other request is blocked.
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        request: WebResourceRequest
                    ): Boolean {
                        val uri = request.url
                        // Returning true cancels the navigation, so links leading anywhere other
                        // than the exact license URL do nothing.
                        return !uri.isExactSdkLicenseUrl()
                    }

                    override fun shouldInterceptRequest(
                        view: WebView,
                        request: WebResourceRequest
                    ): WebResourceResponse {
                        // All three must hold. Subresources, non-GET requests, and URLs with any
                        // extra query or fragment get the empty 403 response.
                        return if (request.isForMainFrame &&
                            request.method == "GET" &&
                            request.url.toString() == SDK_LICENSE_URL
                        ) {
                            WebResourceResponse(
                                "text/html",
                                "UTF-8",
                                200,
                                "OK",
                                emptyMap(),
                                ByteArrayInputStream(legalHtml.toByteArray(Charsets.UTF_8))
                            )
                        } else {
                            WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", emptyMap(), ByteArrayInputStream(ByteArray(0)))
                        }
                    }

                }
                // This load reaches shouldInterceptRequest, which returns the asset HTML under
                // this URL.
                loadUrl(SDK_LICENSE_URL)
            }
        },
        onRelease = { webView ->
            webView.stopLoading()
            webView.destroy()
        },
        update = { webView ->
            webView.settings.textZoom = (fontScale * 100).roundToInt().coerceAtLeast(1)
        }
    )
}

/**
 * Reads the whole asset as UTF-8 text. IOException and SecurityException become failures, and the
 * log records only the error type.
 */
private fun loadSdkLicenseDocument(context: Context): Result<String> {
    return try {
        context.assets.open(SDK_LICENSE_ASSET)
            .bufferedReader(Charsets.UTF_8)
            .use { reader -> Result.success(reader.readText()) }
    } catch (error: IOException) {
        Log.e("AirPushPrivacy", "event=sdk_license_asset_failed type=io")
        Result.failure(error)
    } catch (error: SecurityException) {
        Log.e("AirPushPrivacy", "event=sdk_license_asset_failed type=security")
        Result.failure(error)
    }
}

/**
 * A port of -1 means none was given; 443 is the https default, so an explicit ":443" is also
 * accepted.
 */
private fun android.net.Uri.isExactSdkLicenseUrl(): Boolean {
    return scheme == "https" &&
        host == SDK_LICENSE_HOST &&
        path == SDK_LICENSE_PATH &&
        query == null &&
        userInfo.isNullOrEmpty() &&
        (port == -1 || port == 443)
}

private const val SDK_LICENSE_ASSET = "third-party-notices/index.html"

private const val SDK_LICENSE_HOST = "appassets.androidplatform.net"

private const val SDK_LICENSE_PATH = "/third-party-notices/index.html"

/**
 * The host part repeats SDK_LICENSE_HOST; the two must stay equal so the navigation check and the
 * interception agree.
 */
private const val SDK_LICENSE_URL = "https://appassets.androidplatform.net" +
    SDK_LICENSE_PATH
