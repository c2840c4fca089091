/*
 * Checks that SendTextWithFallbackUseCase tries the direct link first and reaches the relay only
 * when that send fails. DirectLink is a TransferRepository double: every call it implements
 * returns one fixed Result, and send also records the source it was given. relay builds a
 * ShareRepository as a dynamic proxy that logs each call and answers Success. Each test wires
 * SendTransferUseCase over the link and RelayToDeviceUseCase over the proxy, invokes the fallback
 * use case with a text and a trace id, and then checks the result and which side saw the call.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.ClipboardEvent
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.core.model.ShareTarget
import com.brivaza.airpush.core.model.TransferSource
import com.brivaza.airpush.core.model.TransferState
import java.io.IOException
import java.lang.reflect.Proxy
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SendTextWithFallbackUseCaseTest {
    private class DirectLink(private val result: Result<Unit>) : TransferRepository {
        val sent = mutableListOf<TransferSource>()
        /**
         * Reading this state throws UnsupportedOperationException, so any test path that touches
         * it fails at once instead of reading a made-up state.
         */
        override val transferState: StateFlow<TransferState> get() = throw UnsupportedOperationException()
        override val clipboardEvents: Flow<ClipboardEvent> = emptyFlow()
        override fun captureShareTarget(expectedTarget: DeviceTarget, shouldRequireControl: Boolean): ShareTarget? = null
        override fun isShareTargetCurrent(target: ShareTarget, shouldRequireControl: Boolean) = false
        /**
         * The source is recorded whatever the result is, so sent lists attempts, not deliveries; a
         * failing link still records "hello".
         */
        override suspend fun send(source: TransferSource, shareTarget: ShareTarget?): Result<Unit> = result.also { sent += source }
        override suspend fun sendWebLink(url: String, title: String?, shareTarget: ShareTarget?) = result
        override suspend fun acceptIncoming(transferId: String) = result
        override suspend fun rejectIncoming(transferId: String, reasonCode: String) = result
        override suspend fun resumePendingIncoming() = result
        override suspend fun cancel(transferId: String) = result
        override suspend fun sendClipboard(text: String, traceId: String) = result
        override suspend fun requestClipboard(traceId: String) = result
    }

    /**
     * Every call on the proxy goes to one handler, which records the method name and the first two
     * arguments. For a suspend method the continuation comes after them and is left out.
     */
    private fun relay(calls: MutableList<List<Any?>>): ShareRepository =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ShareRepository::class.java)) { _, method, args ->
            calls += listOf(method.name, args[0], args[1])
            // Returning a plain value from the handler also serves suspend methods, because a call
            // that does not suspend returns its result directly.
            OperationResult.Success(Unit)
        } as ShareRepository

    @Test
    fun directSendSucceedsWithoutRelay() = runBlocking {
        val link = DirectLink(Result.success(Unit))
        val relayed = mutableListOf<List<Any?>>()
        // The use case is invoked as a function with the text "hello" and the trace id "t1".
        val result = SendTextWithFallbackUseCase(SendTransferUseCase(link), RelayToDeviceUseCase(relay(relayed)))("hello", "t1")
        assertEquals(OperationResult.Success(Unit), result)
        // Exactly one Text("hello") reached the link, so the direct path was tried once with the
        // text as given.
        assertEquals(listOf<TransferSource>(TransferSource.Text("hello")), link.sent)
        // A successful direct send must leave the relay proxy untouched.
        assertTrue(relayed.isEmpty())
    }

    @Test
    fun directFailureFallsBackToRelay() = runBlocking {
        // Every link call now fails with this IOException, which forces the fallback.
        val link = DirectLink(Result.failure(IOException("no link")))
        val relayed = mutableListOf<List<Any?>>()
        val result = SendTextWithFallbackUseCase(SendTransferUseCase(link), RelayToDeviceUseCase(relay(relayed)))("hello", "t1")
        assertEquals(OperationResult.Success(Unit), result)
        // The relay gets the same text and the trace id with "-relay" appended, so "t1" becomes
        // "t1-relay". The overall result is the relay's Success, even though the direct attempt
        // failed.
        assertEquals(listOf(listOf<Any?>("relayToDevice", "hello", "t1-relay")), relayed)
    }
}
