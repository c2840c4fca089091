/*
 * Opens the app update screen in place of the software update screen, without stacking duplicate
 * copies.
 */
package com.brivaza.airpush.phone.ui

import androidx.navigation.NavHostController

internal suspend fun NavHostController.navigateToAppUpdate() {
    navigate("app_update") {
        popUpTo("software_update") {
            inclusive = true
        }
        launchSingleTop = true
    }
}
