package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.feature.mine.ShareUiAction
import com.brivaza.airpush.feature.mine.ShareViewModel

/**
 * Forwards every action unchanged to the view model, with no filtering.
 */
internal class ShareActionHandler3(
    private val viewModel: ShareViewModel
) : (ShareUiAction) -> Unit {
    override fun invoke(action: ShareUiAction) {
        viewModel.onAction(action)
    }
}
