/*
 * On dispose, stops any loading page and then destroys the held WebView; it does nothing when the
 * WebView is null.
 */
package com.brivaza.airpush.feature.device

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult

internal class ActiveWebViewDisposable(
    private val activeWebView: WebView?,
) : DisposableEffectResult {
    override fun dispose() {
        activeWebView?.stopLoading()
        activeWebView?.destroy()
    }
}
