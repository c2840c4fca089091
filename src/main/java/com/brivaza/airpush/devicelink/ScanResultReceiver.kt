/*
 * Handles scan-result broadcasts while a request is scanning. It ends the scan once the target is
 * found, once the results were not updated, or once the generation is no longer scanning.
 * Otherwise it leaves the scan open for a later broadcast.
 */
package com.brivaza.airpush.devicelink

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

private class ScanResultReceiver(
    private val request: CarHotspotClient.ConnectionRequest,
    private val requestGeneration: Int,
    private val wifiManager: WifiManager,
    private val completed: AtomicBoolean,
    private val client: CarHotspotClient,
    private val receiverRef: Ref.ObjectRef<BroadcastReceiver>
) : BroadcastReceiver() {
    override fun onReceive(receiverContext: Context, intent: Intent) {
        // A broadcast arriving after the stage changed still goes through finishScan instead of
        // matching results.
        if (!client.isStageCurrent(requestGeneration, CarHotspotClient.NetworkStage.SCANNING)) {
            CarHotspotClient.finishScan(
                completed,
                client,
                receiverRef,
                request,
                requestGeneration
            )
            return
        }
        val matched = try {
            // Matches on SSID. With a null request BSSID the ?. call yields null, and null !=
            // false is true, so any BSSID matches. Otherwise BSSIDs compare ignoring case.
            wifiManager.scanResults.any { result ->
                result.SSID == request.ssid && (
                    request.bssid?.equals(result.BSSID, ignoreCase = true) != false
                )
            }
        } catch (ignored: Throwable) {
            Log.w("AirPushHotspot", "event=wifi_scan_read_failed error=${ignored.javaClass.simpleName}")
            false
        }
        // An unmatched but updated result set keeps the receiver waiting, while a broadcast
        // without updated results ends the scan without a match.
        if (matched || !intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)) {
            CarHotspotClient.finishScan(
                completed,
                client,
                receiverRef,
                request,
                requestGeneration
            )
        }
    }
}
