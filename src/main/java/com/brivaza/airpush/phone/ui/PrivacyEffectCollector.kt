/*
 * Routes each privacy view model effect to the device effect handler's privacy renderer while
 * collecting.
 */
package com.brivaza.airpush.phone.ui

internal class PrivacyEffectCollector(private val activity: MainActivity) {
    suspend fun collectEffects() {
        activity.privacyViewModel.uiEffect.collect(activity.deviceEffectHandler::renderPrivacyEffect)
    }
}
