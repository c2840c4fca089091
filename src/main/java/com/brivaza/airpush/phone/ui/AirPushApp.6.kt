package com.brivaza.airpush.phone.ui

import android.util.Log
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.brivaza.airpush.feature.device.DeviceDestination
import com.brivaza.airpush.feature.home.HomeDestination
import com.brivaza.airpush.feature.mine.MineDestination

// Route names used by the navigation graph.
private object AirPushRoutes {
    /**
     * Routes are matched by these strings on the back stack, so each value must stay unique.
     */
    const val HOME = "home"

    const val PHONE_CAST = "phone_cast"
    const val TOUCH_PAD = "touch_pad"

    const val DEVICE_INFO = "device_detail"
    const val CONNECTION_METHOD = "connection_method"
    const val DEVICE_SETTINGS = "device_settings"
    const val FIND_DEVICE = "find_device"
    const val UNBIND_DEVICE = "unbind_device"
    const val DISCONNECT = "disconnect"

    const val LOGIN = "login"
    const val PROFILE = "profile"
    const val DEVICE_SHARE = "device_share"
    const val MY_SHARES = "my_shares"
    const val CLOUD = "cloud"
    const val FLEET = "fleet"
    const val PRIVACY = "privacy"
    const val APP_UPDATE = "app_update"
    const val FEEDBACK = "feedback"
    const val MORE = "more"
}

// Home pops back to itself; other tabs replace the stack above the start destination.
private fun NavHostController.navigateToTab(
    currentRoute: String?,
    destination: TopDestination,
    isSelected: Boolean
) {
    Log.i("AirPushNavigation", "event=navigation_tab_clicked current=$currentRoute destination=${destination.route}")
    if (destination.route == AirPushRoutes.HOME) {
        // Pops everything above home without removing home itself; state of the popped entries is
        // saved only when isSelected is true.
        popBackStack(AirPushRoutes.HOME, false, isSelected)
        return
    }
    navigate(destination.route) {
        // Clearing down to the start destination keeps tab switches from piling up entries;
        // cleared state is saved, and later restored, only when isSelected is true.
        popUpTo(graph.findStartDestination().id) {
            saveState = isSelected
        }
        // Avoids a second copy when this tab is already on top.
        launchSingleTop = true
        restoreState = isSelected
    }
}

// Opens the route only if it is not already on the back stack.
fun NavHostController.navigateSecondary(route: String) {
    // getBackStackEntry throws when the route is not on the back stack, so success here means it
    // is already open and navigating again is skipped.
    val exists = runCatching { getBackStackEntry(route) }.isSuccess
    if (exists) {
        return
    }
    navigate(route) {
        launchSingleTop = true
    }
}

fun HomeDestination.route(): String = when (this) {
    // File transfer and network share have no route of their own; both land on home.
    HomeDestination.FILE_TRANSFER -> AirPushRoutes.HOME
    HomeDestination.PHONE_CAST -> AirPushRoutes.PHONE_CAST
    HomeDestination.NETWORK_SHARE -> AirPushRoutes.HOME
    HomeDestination.TOUCH_PAD -> AirPushRoutes.TOUCH_PAD
}

fun DeviceDestination.route(): String = when (this) {
    DeviceDestination.DEVICE_INFO -> AirPushRoutes.DEVICE_INFO
    DeviceDestination.CONNECTION_METHOD -> AirPushRoutes.CONNECTION_METHOD
    DeviceDestination.DEVICE_SETTINGS -> AirPushRoutes.DEVICE_SETTINGS
    DeviceDestination.FIND_DEVICE -> AirPushRoutes.FIND_DEVICE
    DeviceDestination.UNBIND_DEVICE -> AirPushRoutes.UNBIND_DEVICE
    DeviceDestination.DISCONNECT -> AirPushRoutes.DISCONNECT
}

fun MineDestination.route(): String = when (this) {
    MineDestination.PROFILE -> AirPushRoutes.PROFILE
    MineDestination.LOGIN -> AirPushRoutes.LOGIN
    MineDestination.DEVICE_SHARE -> AirPushRoutes.DEVICE_SHARE
    MineDestination.MY_SHARES -> AirPushRoutes.MY_SHARES
    MineDestination.CLOUD -> AirPushRoutes.CLOUD
    MineDestination.FLEET -> AirPushRoutes.FLEET
    MineDestination.PRIVACY -> AirPushRoutes.PRIVACY
    MineDestination.VERSION_UPDATE -> AirPushRoutes.APP_UPDATE
    MineDestination.FEEDBACK -> AirPushRoutes.FEEDBACK
    MineDestination.MORE -> AirPushRoutes.MORE
}
