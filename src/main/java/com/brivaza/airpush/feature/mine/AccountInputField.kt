/*
 * Draws the shared single-line text field of the account pages. The password field in the same
 * package reuses its colour constants. The caller holds the text and receives every edit through
 * onValueChange. BasicTextField does the editing, and the decoration box draws the scaled 48-unit
 * pill around it.
 */
package com.brivaza.airpush.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import com.brivaza.airpush.core.designsystem.AirPushLayoutMetrics

/**
 * Pill fill shared with AccountPasswordField, so changing it restyles both fields.
 */
internal val ACCOUNT_FIELD_BACKGROUND = Color(0xFFF3F6FB)
/**
 * Colour of the typed text in both fields' TextStyle.
 */
internal val ACCOUNT_FIELD_TEXT = Color(0xF2000000)
/**
 * The same black as the text at a lower alpha, so the hint reads fainter than typed input.
 */
internal val ACCOUNT_FIELD_PLACEHOLDER = Color(0x59000000)

/**
 * A single-line rounded field of the account pages. The placeholder shows only while the value is
 * empty; the value is never changed here, so trimming or capping is left to onValueChange.
 */
@Composable
internal fun AccountInputField(
    metrics: AirPushLayoutMetrics,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType,
) {
    // The field is controlled: it shows value and only reports edits. If onValueChange does not
    // update the caller's state, the visible text stays unchanged.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        textStyle = TextStyle(color = ACCOUNT_FIELD_TEXT, fontSize = metrics.scaledSp(15f)),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(metrics.scaledDp(48f))
                    .clip(RoundedCornerShape(metrics.scaledDp(24f)))
                    .background(ACCOUNT_FIELD_BACKGROUND)
                    .padding(horizontal = metrics.scaledDp(20f)),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Checks the caller's value rather than internal field state. The placeholder
                // therefore disappears on the first recomposition after the caller stores a
                // non-empty value.
                if (value.isEmpty()) {
                    Text(placeholder, color = ACCOUNT_FIELD_PLACEHOLDER, fontSize = metrics.scaledSp(15f))
                }
                // Drawn after the placeholder in the same Box, so both sit at CenterStart and the
                // cursor overlays the hint. The decoration box must call this exactly once or no
                // editable text appears.
                innerTextField()
            }
        },
    )
}
