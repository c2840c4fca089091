/*
 * Compose effect cleanup that removes the lifecycle observer, then calls the log page callback
 * with the owner and false.
 */
package com.brivaza.airpush.feature.device

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LogPageObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val logPageOwner: String,
    private val currentLogPageState: State<(String, Boolean) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Reading the State at dispose time gets the newest callback, not the one captured when
        // the effect started.
        val callback = currentLogPageState.value
        callback(logPageOwner, false)
    }
}
