/*
 * Sends the user to login or home depending on whether the account state holds a session. Each
 * invoke compares that session with the route captured at construction and navigates at most once.
 * If neither mismatch applies, it does nothing.
 */
package com.brivaza.airpush.phone.ui

import android.util.Log
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.brivaza.airpush.feature.mine.AccountUiState

internal class AuthGateRedirect(
    private val currentRoute: String?,
    private val navController: NavHostController,
    private val accountUiStateDelegate: State<AccountUiState>,
) {
    operator fun invoke() {
        when {
            accountUiStateDelegate.value.session == null && currentRoute !in unauthenticatedRoutes -> {
                Log.i("AirPushNavigation", "event=authentication_gate_redirect destination=login")
                // Drop the authenticated stack if "home" is on it; otherwise keep the existing login entry.
                val hasAuthenticatedBackStack = runCatching { navController.getBackStackEntry("home") }.isSuccess
                navController.navigate("login") {
                    if (hasAuthenticatedBackStack) {
                        popUpTo("home") { inclusive = true }
                    } else {
                        popUpTo("login") { inclusive = false }
                    }
                    launchSingleTop = true
                }
            }

            // This is the reverse case: a signed-in session on one of the routes listed in
            // unauthenticatedRoutes.
            accountUiStateDelegate.value.session != null && currentRoute in unauthenticatedRoutes -> {
                Log.i("AirPushNavigation", "event=authentication_gate_redirect destination=home")
                navController.navigate("home") {
                    // Popping login inclusively removes the login screen, so Back from home cannot
                    // return to it.
                    popUpTo("login") { inclusive = true }
                    launchSingleTop = true
                }
            }
        }
    }
}
