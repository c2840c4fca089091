/*
 * Wraps an AccountViewModel as a plain function, so UI code can pass account actions around as a
 * lambda.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.feature.mine.AccountUiAction
import com.brivaza.airpush.feature.mine.AccountViewModel

internal class AccountActionHandler(
    private val viewModel: AccountViewModel
) : (AccountUiAction) -> Unit {
    override fun invoke(action: AccountUiAction) {
        viewModel.onAction(action)
    }
}
