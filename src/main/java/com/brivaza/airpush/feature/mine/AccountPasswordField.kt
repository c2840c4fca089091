/*
 * Draws the password variant of the account field, with the same pill, colours and text size as
 * AccountInputField and a trailing eye icon inside the pill. Masking is done only by a visual
 * transformation, so onValueChange receives the real characters. The caller keeps both the text
 * and the visibility flag and must flip the flag in onToggleVisibility, because this composable
 * only reads it.
 */
package com.brivaza.airpush.feature.mine

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.brivaza.airpush.core.designsystem.AirPushLayoutMetrics

/**
 * A password field with an eye toggle. The text is masked unless visible is true; the toggle only
 * reports the tap, so the caller owns the visibility flag.
 */
@Composable
internal fun AccountPasswordField(
    metrics: AirPushLayoutMetrics,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    visible: Boolean,
    onToggleVisibility: () -> Unit,
) {
    // End padding is 12 rather than the 20 at the start, so the trailing icon sits closer to the
    // pill's edge than the text does to its start.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        textStyle = TextStyle(color = ACCOUNT_FIELD_TEXT, fontSize = metrics.scaledSp(15f)),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        decorationBox = { innerTextField ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(metrics.scaledDp(48f))
                    .clip(RoundedCornerShape(metrics.scaledDp(24f)))
                    .background(ACCOUNT_FIELD_BACKGROUND)
                    .padding(start = metrics.scaledDp(20f), end = metrics.scaledDp(12f)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text all the width left after the spacer and icon. Long
                // input scrolls inside this box instead of pushing the icon out of the pill.
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    // The placeholder is a separate Text, not the field's value, so it is never
                    // masked into dots.
                    if (value.isEmpty()) {
                        Text(placeholder, color = ACCOUNT_FIELD_PLACEHOLDER, fontSize = metrics.scaledSp(15f))
                    }
                    // Called inside the weighted box so the masked or plain text stays left of the
                    // icon.
                    innerTextField()
                }
                // The 8-unit gap keeps the end of the text clear of the icon's touch area.
                Spacer(Modifier.width(metrics.scaledDp(8f)))
                // The drawable reflects the current flag: the open eye while the text is visible.
                // A 32-unit size with 6-unit padding applied after clickable gives a 20-unit glyph
                // (32 − 2×6) inside a full 32-unit circular touch target. Clipping before
                // clickable keeps the ripple round.
                Image(
                    painter = painterResource(
                        if (visible) R.drawable.airpush_password_eye else R.drawable.airpush_password_eye_off,
                    ),
                    contentDescription = stringResource(R.string.login_page_toggle_password),
                    modifier = Modifier
                        .size(metrics.scaledDp(32f))
                        .clip(CircleShape)
                        .clickable(onClick = onToggleVisibility)
                        .padding(metrics.scaledDp(6f)),
                )
            }
        },
    )
}
