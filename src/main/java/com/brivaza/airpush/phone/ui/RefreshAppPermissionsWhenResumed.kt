/*
 * Re-reads the app's permission states every time the lifecycle owner resumes, so changes made in
 * system settings show up on return.
 */
package com.brivaza.airpush.phone.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.brivaza.airpush.feature.mine.AppPermissionUiItem
import com.brivaza.airpush.phone.privacy.AppPermissionSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

internal suspend fun refreshAppPermissionsWhenResumed(
    lifecycleOwner: LifecycleOwner,
    isOpeningSettings: MutableState<Boolean>,
    applicationContext: Context,
    items: MutableState<List<AppPermissionUiItem>>
) {
    // repeatOnLifecycle starts this block on each resume and cancels it on pause, so the read runs
    // once per resume.
    lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        isOpeningSettings.value = false
        // Read permission state off the main thread.
        items.value = withContext(Dispatchers.IO) {
            AppPermissionSettings.readItems(applicationContext)
        }
        // Keeps the block suspended until leaving RESUMED cancels it.
        awaitCancellation()
    }
}
