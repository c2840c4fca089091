/*
 * Forwards each account effect that the flow emits to the account effect handler, in the order the
 * flow emits them.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.feature.mine.AccountUiEffect
import com.brivaza.airpush.phone.effect.AccountEffectHandler
import kotlinx.coroutines.flow.FlowCollector

internal class AccountEffectFlowCollector(
    private val handler: AccountEffectHandler,
) : FlowCollector<AccountUiEffect> {
    override suspend fun emit(value: AccountUiEffect) {
        handler.handle(value)
    }
}
