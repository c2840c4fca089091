/*
 * Declares file, link and clipboard transfers, exposing transfer state as a StateFlow and
 * clipboard events as a plain Flow. Callers capture a ShareTarget, can recheck it with
 * isShareTargetCurrent, and pass it, or null, to send and sendWebLink. Incoming transfers are
 * handled by ID, and every action returns a kotlin Result.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.ClipboardEvent
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.ShareTarget
import com.brivaza.airpush.core.model.TransferSource
import com.brivaza.airpush.core.model.TransferState
import kotlin.Result
import kotlin.Unit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface TransferRepository {
    val transferState: StateFlow<TransferState>
    val clipboardEvents: Flow<ClipboardEvent>

    /**
     * May return null, so callers must handle having no target before sending.
     */
    fun captureShareTarget(expectedTarget: DeviceTarget, shouldRequireControl: Boolean): ShareTarget?

    /** Checks whether [target] is still the current connection. */
    fun isShareTargetCurrent(target: ShareTarget, shouldRequireControl: Boolean): Boolean

    suspend fun send(source: TransferSource, shareTarget: ShareTarget?): Result<Unit>

    suspend fun sendWebLink(url: String, title: String?, shareTarget: ShareTarget?): Result<Unit>

    suspend fun acceptIncoming(transferId: String): Result<Unit>

    suspend fun rejectIncoming(transferId: String, reasonCode: String): Result<Unit>

    suspend fun resumePendingIncoming(): Result<Unit>

    suspend fun cancel(transferId: String): Result<Unit>

    suspend fun sendClipboard(text: String, traceId: String): Result<Unit>

    suspend fun requestClipboard(traceId: String): Result<Unit>
}
