/*
 * Sends Enter with the selected days, suspends until cancelled, then sends Exit.
 */
package com.brivaza.airpush.feature.device

import android.webkit.WebView
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.awaitCancellation

internal suspend fun runFindDeviceScreenEnter(
    hasStarted: Ref.BooleanRef,
    onAction: (FindUiAction) -> Unit,
    latestWebView: State<WebView?>,
    selectedDays: State<Int>,
) {
    // Only on re-entry, asks a map page that is already ready to retry its basemap.
    if (hasStarted.element) latestWebView.value?.evaluateJavascript("if(window.airpushMapReady===true){retryBasemap(false);}", null)
    hasStarted.element = true
    onAction(FindUiAction.Enter(selectedDays.value))
    // Exit is sent in finally, so cancellation still delivers it.
    try { awaitCancellation() } finally { onAction(FindUiAction.Exit) }
}
