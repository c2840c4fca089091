package com.brivaza.airpush.phone.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.brivaza.airpush.devicelink.AirPushDeviceLink
import com.brivaza.airpush.feature.cast.PhoneCastSheetDestination
import com.brivaza.airpush.feature.device.FindUiState
import com.brivaza.airpush.feature.transfer.TransferUiAction
import com.brivaza.airpush.feature.transfer.TransferViewModel
import com.brivaza.airpush.phone.R

/**
 * Routes that are tabs themselves; only these count as a top route when a tab is tapped.
 */
private val topRoutes = setOf("home", "device", "mine")
@Composable
private fun AirPushNavigationBar(
    navController: NavHostController,
    currentRoute: String
) {
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    val screenWidth = LocalConfiguration.current.screenWidthDp.dp
    val destinations = listOf(
        TopDestination("home", R.string.airpush_tab_home, R.drawable.nav_home_on, R.drawable.nav_home_off),
        TopDestination("device", R.string.airpush_tab_device, R.drawable.nav_device_on, R.drawable.nav_device_off),
        TopDestination("mine", R.string.airpush_tab_mine, R.drawable.nav_mine_on, R.drawable.nav_mine_off)
    )
    // Maps every route to the tab it is shown under.
    val selectedTopRoute = when (currentRoute) {
        "home", "phone_cast", "handwriting", "touch_pad", "file_transfer", "receive_records" -> "home"
        "mine", "fleet", "device_share", "cloud", "my_shares", "privacy", "app_update",
        "more", "login", "register", "forgot_password" -> "mine"
        else -> "device"
    }
    // Any route not listed in the mapping above highlights the device tab.
    NavigationBar(
        modifier = Modifier
            .height(screenHeight * 0.1034f)
            .dropShadow(
                shape = NAVIGATION_BAR_SHAPE,
                shadow = NAVIGATION_BAR_SHADOW
            )
            .clip(NAVIGATION_BAR_SHAPE),
        containerColor = NAVIGATION_BAR_BACKGROUND,
        tonalElevation = 0.dp,
        windowInsets = WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal)
    ) {
        val isCurrentRouteTop = currentRoute in topRoutes
        destinations.forEach { destination ->
            val selected = selectedTopRoute == destination.route
            // Remembered per loop position, which holds because the three destinations keep a
            // fixed order.
            val interactionSource = remember { MutableInteractionSource() }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .selectable(
                        selected = selected,
                        interactionSource = interactionSource,
                        indication = null,
                        role = Role.Tab,
                        onClick = remember(currentRoute, destination, navController, isCurrentRouteTop) {
                            {
                                // The click lambda is re-remembered when these keys change, so it
                                // never acts on a stale route.
                                selectTopDestination(
                                    currentRoute = currentRoute,
                                    destination = destination,
                                    navController = navController,
                                    isCurrentRouteTop = isCurrentRouteTop
                                )
                            }
                        }
                    ),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(if (selected) destination.selectedIconRes else destination.unselectedIconRes),
                    contentDescription = stringResource(destination.labelRes),
                    modifier = Modifier.size(screenWidth * 0.0587f, screenHeight * 0.0267f)
                )
                Text(
                    text = stringResource(destination.labelRes),
                    color = if (selected) NAVIGATION_SELECTED_TEXT else NAVIGATION_UNSELECTED_TEXT,
                    fontSize = 12.sp
                )
            }
        }
    }
}

private val NAVIGATION_BAR_SHAPE = RoundedCornerShape(0.dp)
private val NAVIGATION_BAR_BACKGROUND = Color.Unspecified
private val NAVIGATION_SELECTED_TEXT = Color.Unspecified
private val NAVIGATION_UNSELECTED_TEXT = Color.Unspecified
private val NAVIGATION_BAR_SHADOW = Shadow(radius = 0.dp)

private fun onCastSheetDestinationSelected(
    onCastMediaSelected: (String, String) -> Unit,
    transferViewModel: TransferViewModel,
    isPhoneCastSheetVisible: MutableState<Boolean>,
    destination: PhoneCastSheetDestination
) {
    // The sheet is hidden in every branch before acting, including before the web link dialog
    // opens.
    setPhoneCastSheetVisible(isPhoneCastSheetVisible, false)
    when (destination) {
        // The first argument is the media kind and the second the MIME pattern passed on.
        PhoneCastSheetDestination.VIDEO -> onCastMediaSelected("video", "video/*")
        PhoneCastSheetDestination.MUSIC -> onCastMediaSelected("audio", "audio/*")
        PhoneCastSheetDestination.IMAGE -> onCastMediaSelected("image", "image/*")
        PhoneCastSheetDestination.ONLINE_LINK -> transferViewModel.onAction(TransferUiAction.ShowWebLinkDialog)
    }
}

private fun onCastOnlineLinkConfirmed(
    onCastOnlineLink: (String) -> Unit,
    isCastOnlineLinkDialogVisible: MutableState<Boolean>,
    castOnlineLinkDraft: MutableState<String>
) {
    // The draft is read before it is cleared, so swapping the last two steps would send an empty
    // link.
    setCastOnlineLinkDialogVisible(isCastOnlineLinkDialogVisible, false)
    onCastOnlineLink(getCastOnlineLinkDraft(castOnlineLinkDraft))
    setCastOnlineLinkDraft(castOnlineLinkDraft, "")
}

private fun onEnableHotspotConfirmed(
    onOpenHotspotSettings: () -> Unit,
    isEnableHotspotDialogVisible: MutableState<Boolean>
) {
    // The dialog is dismissed before leaving for hotspot settings.
    setEnableHotspotDialogVisible(isEnableHotspotDialogVisible, false)
    onOpenHotspotSettings()
}

private fun findUiStateValue(findUiState: State<FindUiState>): FindUiState = findUiState.value

private fun cancelControlAuthorization(
    onCancelControlAuthorization: (String) -> Unit,
    pending: AirPushDeviceLink.AuthorizationPrompt
) {
    // Only the request id of the pending prompt is passed to the cancel handler.
    onCancelControlAuthorization(pending.requestId)
}
