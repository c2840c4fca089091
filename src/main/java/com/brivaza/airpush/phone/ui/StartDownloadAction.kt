/*
 * Wraps AppUpdateViewModel.startDownload as a no-argument function value that callers can invoke
 * directly.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.feature.mine.AppUpdateViewModel

internal class StartDownloadAction(
    private val receiver: AppUpdateViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.startDownload()
    }
}
