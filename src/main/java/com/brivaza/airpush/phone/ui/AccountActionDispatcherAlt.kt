package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.feature.mine.AccountUiAction
import com.brivaza.airpush.feature.mine.AccountViewModel

/**
 * Forwards every account action to onAction unchanged, like AccountActionDispatcher.
 */
internal class AccountActionDispatcherAlt(
    private val receiver: AccountViewModel,
) : (AccountUiAction) -> Unit {
    override fun invoke(action: AccountUiAction) {
        receiver.onAction(action)
    }
}
