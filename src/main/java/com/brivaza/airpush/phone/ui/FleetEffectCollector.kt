/*
 * Forwards each fleet view model effect to the activity's fleet effect handler while collecting.
 */
package com.brivaza.airpush.phone.ui

internal class FleetEffectCollector(private val activity: MainActivity) {
    suspend fun collectEffects() {
        activity.fleetViewModel.uiEffect.collect(activity.fleetEffectHandler::handle)
    }
}
