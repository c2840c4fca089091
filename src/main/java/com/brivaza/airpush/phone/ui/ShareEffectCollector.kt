/*
 * Forwards each share view model effect to the activity's share effect handler while collecting.
 */
package com.brivaza.airpush.phone.ui

internal class ShareEffectCollector(private val activity: MainActivity) {
    suspend fun collectEffects() {
        activity.shareViewModel.uiEffect.collect(activity.shareEffectHandler::handle)
    }
}
