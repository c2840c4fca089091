/*
 * Shows a modal dialog where the user types a text message and then either cancels or sends it.
 * The dialog keeps no state of its own. The caller owns `text` and `isSending`, gets each edit
 * through `onTextChanged`, and must pass the new value back in. Cancel and an outside dismiss both
 * call `onDismiss`. Send calls `onSend`.
 */
package com.brivaza.airpush.feature.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.brivaza.airpush.core.designsystem.AirPushColors

/**
 * `title` and `placeholder` default to string resources resolved during composition, and callers
 * may pass their own strings instead.
 */
@Composable
fun SendTextDialog(
    text: String,
    isSending: Boolean = false,
    onTextChanged: (String) -> Unit,
    onDismiss: () -> Unit,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
    title: String = stringResource(R.string.transfer_send_text_title),
    placeholder: String = stringResource(R.string.transfer_send_text_placeholder),
) {
    // Setting `usePlatformDefaultWidth` to false removes the platform's width cap, so the card's
    // width comes from `fillMaxWidth` minus the 24dp side margins.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Modifier order matters here. The first padding is the margin outside the card, `clip`
        // must come before `background` to round the white fill, and the last 22dp padding insets
        // the content inside it.
        Column(
            modifier = modifier
                .padding(horizontal = 24.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(28.dp))
                .background(Color.White)
                .padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = title,
                color = AirPushColors.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The field's height stays between 52dp and 150dp. With `maxLines` at 5, longer text
            // scrolls inside the field instead of growing the dialog.
            BasicTextField(
                value = text,
                onValueChange = onTextChanged,
                textStyle = TextStyle(
                    color = AirPushColors.textPrimary,
                    fontSize = 16.sp,
                    lineHeight = 23.sp,
                ),
                modifier = Modifier
                    .padding(top = 18.dp)
                    .fillMaxWidth()
                    .heightIn(min = 52.dp, max = 150.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0xFFEDF4FF))
                    .padding(16.dp),
                maxLines = 5,
                decorationBox = { innerTextField ->
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                        // The placeholder shows only for an empty string. Whitespace-only text
                        // hides it even though Send stays disabled.
                        if (text.isEmpty()) {
                            Text(
                                text = placeholder,
                                color = AirPushColors.textSecondary,
                                fontSize = 15.sp,
                            )
                        }
                        // `innerTextField` is called after the placeholder, so the editable text
                        // and cursor draw on top of it in the same top-start box.
                        innerTextField()
                    }
                },
            )
            // Both buttons have weight 1f, so they split the row width equally after the 14dp gap.
            Row(
                modifier = Modifier
                    .padding(top = 20.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                CapsuleAction(
                    label = stringResource(R.string.transfer_common_cancel),
                    background = AirPushColors.dialogCancelBackground,
                    contentColor = AirPushColors.dialogCancelText,
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                )
                // Send is enabled only when `text` is not blank and no send is in progress. For
                // example, "  " gives false, and "hi" while `isSending` is true also gives false.
                CapsuleAction(
                    label = stringResource(R.string.transfer_common_send),
                    background = AirPushColors.dialogConfirmBackground,
                    contentColor = AirPushColors.dialogConfirmText,
                    onClick = onSend,
                    enabled = text.isNotBlank() && !isSending,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
