/*
 * Declares the closed set of user actions for the find-device screen; because the interface is
 * sealed, a `when` over FindUiAction can be exhaustive without an else branch.
 */
package com.brivaza.airpush.feature.device

sealed interface FindUiAction {
    data class Enter(val days: Int) : FindUiAction
    data object Exit : FindUiAction
    data object RefreshLocation : FindUiAction
    data object RefreshTrajectory : FindUiAction
    data object ToggleRing : FindUiAction
    data object ToggleNavigation : FindUiAction
    /**
     * Carries the failure as a plain String code, so the action keeps data-class equality.
     */
    data class NavigationFailure(val code: String) : FindUiAction
    data class SelectRange(val days: Int) : FindUiAction
    data class SelectPlaybackSpeed(val speed: Float) : FindUiAction
    data object TogglePlayback : FindUiAction
    data object DismissFailure : FindUiAction
}
