/*
 * Builds the app's privacy-related dialogs on top of Material 3 AlertDialog and places them from
 * the state held in a PrivacyUiHost. PrivacyDialogHost reads each of the host's nullable fields
 * and flags separately and shows the matching dialog. It picks either the plain AlertDialog
 * wrappers defined here or MoreFeaturesStyleDialog. Every button and dismiss path calls back into
 * lambdas carried by the host state, so closing a dialog depends on the host clearing that state
 * afterwards.
 */
package com.brivaza.airpush.phone.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.brivaza.airpush.feature.mine.MoreFeaturesStyleDialog
import com.brivaza.airpush.phone.R

/**
 * Back press and taps outside the dialog go to onReject, so dismissing counts as a refusal. The
 * message is capped at 360dp tall and scrolls inside that limit, which keeps long disclosures from
 * pushing the buttons off screen.
 */
@Composable
fun SensitiveDisclosureDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onAgree: () -> Unit,
    onReject: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onReject,
        confirmButton = { TextButton(onClick = onAgree) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onReject) { Text(stringResource(R.string.privacy_reject)) } },
        title = { Text(title) },
        text = {
            Text(
                text = message,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
            )
        },
    )
}

/**
 * Shows text only, with a single close button. That button and any outside or back dismissal call
 * the same onDismiss. The body is allowed up to 420dp before it scrolls.
 */
@Composable
fun PrivacyTextDialog(
    title: String,
    message: String,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.privacy_close)) } },
        title = { Text(title) },
        text = {
            Text(
                text = message,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
            )
        },
    )
}

/**
 * The default dismissLabel is read from the platform's cancel string when the function is
 * composed. The message has no height cap, only vertical scrolling, so its visible height is left
 * to AlertDialog's own layout.
 */
@Composable
fun ConfirmActionDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    dismissLabel: String = stringResource(android.R.string.cancel),
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(dismissLabel) } },
        title = { Text(title) },
        text = {
            Text(
                text = message,
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            )
        },
    )
}

/**
 * Each host field is checked on its own and nothing here excludes the others, so several dialogs
 * can be composed in the same pass if the host sets several at once.
 */
@Composable
fun PrivacyDialogHost(
    host: PrivacyUiHost,
    onFirstSummaryEnter: () -> Unit,
) {
    host.sensitiveDisclosure?.let { disclosure ->
        // Notification and map disclosures use the more-features dialog style.
        if (disclosure.titleRes == R.string.privacy_notifications_title ||
            disclosure.titleRes == R.string.privacy_map_title
        ) {
            // A tap outside this dialog is routed to onReject, the same as the reject button.
            MoreFeaturesStyleDialog(
                title = stringResource(disclosure.titleRes),
                message = disclosure.message,
                primaryLabel = stringResource(disclosure.positiveRes),
                onPrimary = disclosure.onAgree,
                onDismiss = disclosure.onReject,
                dismissLabel = stringResource(R.string.privacy_reject),
                onOutsideClick = disclosure.onReject,
            )
        } else {
            SensitiveDisclosureDialog(
                title = stringResource(disclosure.titleRes),
                message = disclosure.message,
                confirmLabel = stringResource(disclosure.positiveRes),
                onAgree = disclosure.onAgree,
                onReject = disclosure.onReject,
            )
        }
    }

    host.privacyText?.let { text ->
        PrivacyTextDialog(
            title = stringResource(text.titleRes),
            message = text.message,
            onDismiss = text.onDismiss,
        )
    }

    host.confirmAction?.let { action ->
        if (action.isMoreFeaturesStyle) {
            // No onOutsideClick is passed here, unlike the disclosure and permission dialogs, which
            // pass their dismiss callbacks.
            MoreFeaturesStyleDialog(
                title = stringResource(action.titleRes),
                message = stringResource(action.messageRes),
                primaryLabel = stringResource(action.confirmRes),
                onPrimary = action.onConfirm,
                onDismiss = action.onDismiss,
                dismissLabel = stringResource(R.string.privacy_cancel),
                onOutsideClick = null,
                shouldKeepActionsVisible = action.shouldKeepActionsVisible,
            )
        } else {
            // No dismissLabel is passed, so this branch uses the platform cancel string. The
            // more-features branch above uses R.string.privacy_cancel instead.
            ConfirmActionDialog(
                title = stringResource(action.titleRes),
                message = stringResource(action.messageRes),
                confirmLabel = stringResource(action.confirmRes),
                onConfirm = action.onConfirm,
                onDismiss = action.onDismiss,
            )
        }
    }

    // The title and primary button text are fixed, and only the message varies with the status.
    // Cancel and outside taps both call onDismiss.
    host.permissionStatus?.let { status ->
        MoreFeaturesStyleDialog(
            title = stringResource(R.string.privacy_permissions_entry),
            message = status.message,
            primaryLabel = stringResource(R.string.privacy_open_settings),
            onPrimary = status.onOpenSettings,
            onDismiss = status.onDismiss,
            dismissLabel = stringResource(android.R.string.cancel),
            onOutsideClick = status.onDismiss,
        )
    }

    if (host.firstPrivacySummaryVisible) {
        // The three lambdas are wrapped in remember keyed on host, and on the callback for the
        // primary action. Their identity then stays the same across recompositions until those
        // inputs change.
        MoreFeaturesStyleDialog(
            title = stringResource(R.string.privacy_first_title),
            message = stringResource(R.string.privacy_first_message),
            primaryLabel = stringResource(R.string.privacy_first_enter),
            onPrimary = remember(host, onFirstSummaryEnter) {
                {
                    // The host is told to hide the summary before the caller's onFirstSummaryEnter
                    // runs.
                    host.dismissFirstPrivacySummary()
                    onFirstSummaryEnter()
                }
            },
            onDismiss = remember(host) { { host.dismissFirstPrivacySummary() } },
            dismissLabel = stringResource(R.string.privacy_later),
            onOutsideClick = remember(host) { { host.dismissFirstPrivacySummary() } },
        )
    }

    // This dialog ignores back presses and outside taps, and its dismiss request does nothing. It
    // stays on screen until the host's isAccountDeletionInProgress becomes false.
    if (host.isAccountDeletionInProgress) {
        Dialog(
            onDismissRequest = remember { {} },
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
            ),
        ) {
            ProgressLoadingCard(
                modifier = Modifier.fillMaxWidth(),
                text = stringResource(R.string.delete_account_progress),
            )
        }
    }

    // The dismiss label is overridden with R.string.privacy_cancel in place of
    // ConfirmActionDialog's platform default. The message is passed as a ready string, not a
    // resource id.
    host.settingsRedirect?.let { redirect ->
        ConfirmActionDialog(
            title = stringResource(redirect.titleRes),
            message = redirect.message,
            confirmLabel = stringResource(redirect.confirmRes),
            onConfirm = redirect.onOpenSettings,
            onDismiss = redirect.onDismiss,
            dismissLabel = stringResource(R.string.privacy_cancel),
        )
    }
}
