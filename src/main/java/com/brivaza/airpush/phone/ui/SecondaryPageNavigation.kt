/*
 * Registers navigation routes that share the secondary-page enter and exit animations, and
 * classifies a route string as a top-level or a secondary page.
 */
package com.brivaza.airpush.phone.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.brivaza.airpush.core.designsystem.AirPushSecondaryPageStyle

/**
 * The enter and pop-exit transitions receive the transition scope through this, while the exit and
 * pop-enter transitions take no arguments.
 */
fun NavGraphBuilder.secondaryComposable(
    route: String,
    arguments: List<NamedNavArgument>,
    content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit,
) {
    composable(
        route = route,
        arguments = arguments,
        enterTransition = { AirPushSecondaryPageStyle.enterTransition(this) },
        exitTransition = { AirPushSecondaryPageStyle.exitTransition() },
        popEnterTransition = { AirPushSecondaryPageStyle.popEnterTransition() },
        popExitTransition = { AirPushSecondaryPageStyle.popExitTransition(this) },
        content = content,
    )
}

/**
 * Only the five exact route strings listed count as top-level. Any other non-null string is
 * secondary, and null is not. For example, "home" gives false and "device/42" gives true.
 */
fun isSecondaryPageRoute(route: String?): Boolean {
    return route?.let { currentRoute ->
        when (currentRoute) {
            "home", "device", "connection_method", "mine", "software_update" -> false
            else -> true
        }
    } ?: false
}
