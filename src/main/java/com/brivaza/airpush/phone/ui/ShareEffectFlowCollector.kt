/*
 * Forwards each emitted share effect to the share effect handler, so the handler sees effects in
 * the order the flow emits them.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.feature.mine.ShareUiEffect
import com.brivaza.airpush.phone.effect.ShareEffectHandler
import kotlinx.coroutines.flow.FlowCollector

internal class ShareEffectFlowCollector(
    private val handler: ShareEffectHandler,
) : FlowCollector<ShareUiEffect> {
    override suspend fun emit(value: ShareUiEffect) {
        handler.handle(value)
    }
}
