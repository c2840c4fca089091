/*
 * Shows the fleet screen, which has a title and then one of three bodies chosen from FleetUiState:
 * a loading spinner, a joined-fleet view (fleet name, open-map and invite buttons, a leave link),
 * or a no-fleet view whose button opens a create dialog. The caller owns FleetUiState and every
 * action goes out through the callbacks, so the screen's own state is only the dialog flag and the
 * typed name. Sizes come from the metrics that AirPushLayoutFrame supplies, through scaledDp and
 * scaledSp, and landscape uses smaller gaps and a narrower content width. The create dialog is
 * emitted after the frame and only while showCreateDialog is true.
 */
package com.brivaza.airpush.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.brivaza.airpush.core.designsystem.AirPushColors
import com.brivaza.airpush.core.designsystem.AirPushLayoutFrame
import com.brivaza.airpush.core.designsystem.AirPushSecondaryBackNavigation
import com.brivaza.airpush.core.designsystem.airPushSecondaryPageBackground

/**
 * Every FleetPrimaryButton uses this shape and this fill, so the three buttons look the same.
 */
private val FLEET_BUTTON_SHAPE = RoundedCornerShape(12.dp)
private val FLEET_BUTTON_COLOR = Color(0xFF2E76FE)

@Composable
fun FleetScreen(
    uiState: FleetUiState,
    onBack: () -> Unit,
    onOpenFleetMap: () -> Unit,
    onCreateFleet: (String) -> Unit,
    onLeaveFleet: () -> Unit,
    onInvite: () -> Unit,
    modifier: Modifier
) {
    // These use remember and not rememberSaveable, so an activity recreation such as a rotation
    // closes the dialog and drops the typed name.
    var showCreateDialog by remember { mutableStateOf(false) }
    var createNameDraft by remember { mutableStateOf("") }

    AirPushLayoutFrame(modifier = modifier.airPushSecondaryPageBackground()) { metrics ->
        val contentWidthRatio = if (metrics.isLandscape) 0.58f else 0.7973f
        // The top gap and the gap after the title take base values that depend on orientation (54
        // or 22, then 36 or 18). They go through metrics.scaledDp before use.
        val topGap = metrics.scaledDp(if (metrics.isLandscape) 22f else 54f)
        val extraAfterTitle = metrics.scaledDp(if (metrics.isLandscape) 18f else 36f)

        // The Box draws the back navigation after the column, so it sits on top of the column in
        // the top-start corner and does not push the content down.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(top = topGap),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(R.string.fleet_title),
                    color = AirPushColors.textPrimary,
                    fontSize = metrics.scaledSp(24f),
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(extraAfterTitle))

                // isLoading is checked first, so the spinner shows even when a fleet is already
                // present. The joined view needs isLoading to be false and a non-null fleet, and
                // every other case falls to the create view.
                if (uiState.isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(metrics.scaledDp(28f)),
                        color = AirPushColors.primary,
                        strokeWidth = 2.dp
                    )
                    Spacer(modifier = Modifier.height(metrics.scaledDp(12f)))
                    Text(
                        text = stringResource(R.string.fleet_loading),
                        color = AirPushColors.textSecondary,
                        fontSize = metrics.scaledSp(14f)
                    )
                } else if (uiState.fleet != null) {
                    // An empty or whitespace-only displayName falls back to the screen title
                    // string.
                    val groupName = uiState.fleet.displayName.ifBlank { stringResource(R.string.fleet_title) }
                    Text(
                        text = groupName,
                        color = AirPushColors.textPrimary,
                        fontSize = metrics.scaledSp(16f),
                        fontWeight = FontWeight.Medium
                    )
                    Spacer(modifier = Modifier.height(metrics.scaledDp(16f)))
                    FleetPrimaryButton(
                        text = stringResource(R.string.fleet_open_map),
                        contentWidthRatio = contentWidthRatio,
                        heightDp = metrics.scaledDp(48f),
                        fontSize = metrics.scaledSp(16f),
                        onClick = onOpenFleetMap
                    )
                    Spacer(modifier = Modifier.height(metrics.scaledDp(12f)))
                    FleetPrimaryButton(
                        text = stringResource(R.string.fleet_invite),
                        contentWidthRatio = contentWidthRatio,
                        heightDp = metrics.scaledDp(48f),
                        fontSize = metrics.scaledSp(16f),
                        onClick = onInvite
                    )
                    Spacer(modifier = Modifier.height(metrics.scaledDp(12f)))
                    // isLoading is always false inside this branch, so the leave text can always
                    // be clicked here. Padding applied after clickable widens the touch area by 8
                    // scaled units on each side.
                    Text(
                        text = stringResource(R.string.fleet_leave),
                        modifier = Modifier
                            .clickable(enabled = !uiState.isLoading, onClick = onLeaveFleet)
                            .padding(metrics.scaledDp(8f)),
                        color = Color(0xFFFF6B70),
                        fontSize = metrics.scaledSp(14f)
                    )
                } else {
                    Text(
                        text = stringResource(R.string.fleet_join_prompt),
                        modifier = Modifier.fillMaxWidth(contentWidthRatio),
                        color = AirPushColors.textSecondary,
                        fontSize = metrics.scaledSp(14f),
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(metrics.scaledDp(20f)))
                    // The draft is cleared before the dialog opens, so a name typed earlier and
                    // then cancelled does not come back.
                    FleetPrimaryButton(
                        text = stringResource(R.string.fleet_create_action),
                        contentWidthRatio = contentWidthRatio,
                        heightDp = metrics.scaledDp(48f),
                        fontSize = metrics.scaledSp(16f),
                        onClick = {
                            createNameDraft = ""
                            showCreateDialog = true
                        }
                    )
                }
            }

            // statusBarsPadding is the same inset the column uses, so the back control lines up
            // below the status bar with the title area.
            AirPushSecondaryBackNavigation(
                onBack = onBack,
                contentDescription = stringResource(R.string.profile_back),
                Color.Unspecified,
                modifier = Modifier.statusBarsPadding()
            )
        }
    }

    // AlertDialog shows in its own window, so placing it outside AirPushLayoutFrame does not
    // change where it appears.
    if (showCreateDialog) {
        // The default name is read here because stringResource is composable and cannot be called
        // inside the confirm onClick lambda. When confirmed, the draft is trimmed and a blank
        // result becomes this default: "  Riders " gives "Riders", and "   " gives the
        // fleet_default_name string. The dialog closes before onCreateFleet runs.
        val defaultNameLocal = stringResource(R.string.fleet_default_name)
        AlertDialog(
            onDismissRequest = { showCreateDialog = false },
            title = { Text(stringResource(R.string.fleet_create_title)) },
            text = {
                BasicTextField(
                    value = createNameDraft,
                    onValueChange = { createNameDraft = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    decorationBox = { inner ->
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Color(0xFFF2F2F7), RoundedCornerShape(8.dp))
                                .padding(12.dp)
                        ) {
                            // The hint shows only for an empty draft. A single typed space hides
                            // it, yet confirming that space still gives the default name.
                            if (createNameDraft.isEmpty()) {
                                Text(
                                    text = stringResource(R.string.fleet_name_hint),
                                    color = AirPushColors.textSecondary
                                )
                            }
                            // inner() draws the editable text inside the same padded grey box.
                            // Because it comes after the hint, the field is laid over the hint.
                            inner()
                        }
                    }
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val name = createNameDraft.trim().ifBlank { defaultNameLocal }
                        showCreateDialog = false
                        onCreateFleet(name)
                    }
                ) { Text(stringResource(R.string.fleet_create_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { showCreateDialog = false }) {
                    // Cancel, a tap outside and back all just hide the dialog and leave the draft
                    // as it is until the create button clears it.
                    Text(stringResource(R.string.fleet_cancel))
                }
            }
        )
    }
}

/**
 * Draws a filled, rounded, fixed-height box with centered white text, at contentWidthRatio of the
 * parent width. clip comes before background so the fill stays inside the rounded corners, and
 * clickable comes after clip so the press ripple is clipped to the same shape.
 */
@Composable
private fun FleetPrimaryButton(
    text: String,
    contentWidthRatio: Float,
    heightDp: Dp,
    fontSize: TextUnit,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth(contentWidthRatio)
            .height(heightDp)
            .clip(FLEET_BUTTON_SHAPE)
            .background(FLEET_BUTTON_COLOR)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = fontSize,
            fontWeight = FontWeight.Medium
        )
    }
}
