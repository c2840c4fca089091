/*
 * Shows a share invitation in an alert dialog. One formatted text, built from the device name and
 * the invitation URL, feeds both buttons, so sending and copying hand out the same string. Closing
 * the dialog is left to the caller's callback.
 */
package com.brivaza.airpush.feature.mine

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.brivaza.airpush.core.model.ShareInvitation

@Composable
fun ShareInvitationDialog(
    invitation: ShareInvitation,
    deviceName: String,
    onSend: (String) -> Unit,
    onCopy: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Built on each composition and captured by both button lambdas; the body text below uses a
    // different resource that takes only the URL.
    val text = stringResource(R.string.share_invitation_text, deviceName, invitation.shareUrl)
    // Neither button closes the dialog itself; the caller must call onDismiss after sending or
    // copying if the dialog should close.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSend(text) }) {
                ShareInvitationConfirmLabel()
            }
        },
        dismissButton = {
            TextButton(onClick = { onCopy(text) }) {
                ShareInvitationCopyLabel()
            }
        },
        title = {
            ShareInvitationTitle()
        },
        text = {
            Text(
                text = stringResource(R.string.share_invitation_message, invitation.shareUrl),
                modifier = Modifier.fillMaxWidth(),
                maxLines = 8,
                overflow = TextOverflow.Ellipsis,
            )
        },
    )
}
