/*
 * Draws the agreement consent row: a check image beside a sentence that buildAgreementText
 * assembles from five string resources. A tap on the sentence is routed by the annotation tag at
 * the tapped character, opening one of the two documents or toggling the check.
 */
package com.brivaza.airpush.feature.mine

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import com.brivaza.airpush.core.designsystem.AirPushLayoutMetrics

/**
 * The agreement check box with its sentence. The two links open the documents; the box and the
 * rest of the sentence toggle the check through onCheckedChange, so the caller owns the flag.
 */
@Composable
internal fun AgreementRow(
    metrics: AirPushLayoutMetrics,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onOpenUserAgreement: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
) {
    // Rebuilt on each recomposition. Its link annotations must use the two tag constants matched
    // below, or taps on the links fall through to toggling.
    val agreementText = buildAgreementText(
        prefix = stringResource(R.string.login_page_agreement_prefix),
        userAgreement = stringResource(R.string.login_agreement_link_user),
        separator = stringResource(R.string.login_page_agreement_and),
        privacyPolicy = stringResource(R.string.login_agreement_link_privacy),
        suffix = stringResource(R.string.login_page_agreement_suffix),
    )
    // Keyed on checked and every callback, so the lambda never toggles from a stale checked value
    // or invokes an outdated callback.
    val handleTextClick = remember(agreementText, checked, onCheckedChange, onOpenUserAgreement, onOpenPrivacyPolicy) {
        { offset: Int ->
            when (agreementText.getStringAnnotations(start = offset, end = offset).firstOrNull()?.tag) {
                // The zero-width range at the tap offset matches only annotations covering that
                // character, and firstOrNull picks one if ranges overlap.
                AGREEMENT_USER_ANNOTATION_TAG -> onOpenUserAgreement()
                // No annotation or any other tag, such as a tap on the prefix words, reaches the
                // else branch and toggles the check.
                AGREEMENT_PRIVACY_ANNOTATION_TAG -> onOpenPrivacyPolicy()
                else -> onCheckedChange(!checked)
            }
        }
    }
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // No content description is given. The 16-unit image size is also the box's entire touch
        // area.
        Image(
            painter = painterResource(
                if (checked) R.drawable.airpush_login_checkbox_checked else R.drawable.airpush_login_checkbox_unchecked,
            ),
            contentDescription = null,
            modifier = Modifier
                .size(metrics.scaledDp(16f))
                .clickable { onCheckedChange(!checked) },
        )
        // The 6-unit gap between box and sentence is not clickable.
        Spacer(Modifier.width(metrics.scaledDp(6f)))
        // ClickableText reports a character offset rather than a position, which is why
        // handleTextClick resolves taps through annotations.
        ClickableText(
            text = agreementText,
            style = TextStyle(color = Color(0x8C000000), fontSize = metrics.scaledSp(12f)),
            onClick = handleTextClick,
        )
    }
}
