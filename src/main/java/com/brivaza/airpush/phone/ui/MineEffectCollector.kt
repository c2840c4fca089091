/*
 * Turns Mine screen effects into navigation, but only while the back stack entry that produced
 * them is on top and resumed. A version update effect dismisses the startup update prompt and then
 * opens the app update screen. The More effect shows a dialog instead of navigating. Every other
 * destination navigates to its own route.
 */
package com.brivaza.airpush.phone.ui

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brivaza.airpush.feature.mine.AppUpdateViewModel
import com.brivaza.airpush.feature.mine.MineDestination
import com.brivaza.airpush.feature.mine.MineUiEffect
import kotlinx.coroutines.flow.FlowCollector

internal class MineEffectCollector(
    private val navController: NavHostController,
    private val sourceEntry: NavBackStackEntry,
    private val appUpdateViewModel: AppUpdateViewModel,
    private val isMoreFeaturesDialogVisible: MutableState<Boolean>
) : FlowCollector<MineUiEffect> {
    override suspend fun emit(effect: MineUiEffect) {
        // Only act while the source entry is on top and resumed.
        if (
            navController.currentBackStackEntry?.id != sourceEntry.id ||
            sourceEntry.lifecycle.currentState != Lifecycle.State.RESUMED
        ) {
            Log.i(
                "AirPushNavigation",
                "event=mine_navigation_ignored stage=effect " +
                    "current=${navController.currentDestination?.route}"
            )
            // An effect that arrives while another screen is visible is logged and dropped here,
            // not queued.
            return
        }

        when (effect) {
            is MineUiEffect.Navigate -> {
                if (effect.destination == MineDestination.VERSION_UPDATE) {
                    // Opening the update screen from here also dismisses the startup update
                    // prompt.
                    appUpdateViewModel.dismissStartupPrompt()
                    navController.navigateSecondary("app_update")
                } else {
                    if (effect.destination == MineDestination.MORE) {
                        // More is shown as a dialog over the current screen, so the back stack
                        // stays unchanged.
                        isMoreFeaturesDialogVisible.value = true
                    } else {
                        navController.navigateSecondary(effect.destination.route())
                    }
                }
            }
        }
    }
}
