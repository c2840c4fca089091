/*
 * Wraps the update view model's startup-prompt dismissal as a reusable no-argument function
 * object.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.feature.mine.AppUpdateViewModel

private class DismissStartupPromptAction(
    private val viewModel: AppUpdateViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissStartupPrompt()
    }
}
