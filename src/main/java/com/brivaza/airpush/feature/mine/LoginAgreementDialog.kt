/*
 * Shows a full-screen modal that asks the user to accept the user agreement and privacy policy
 * before logging in. The public dialog draws a translucent scrim that dismisses on tap and centers
 * a card built by the private content function. The card's body text comes from the text builder,
 * which tags the two link spans with the constants at the end of the file. The click handler
 * matches tapped character offsets back to those tags, so the builder and the handler must use the
 * same constants. Back press, outside tap, scrim tap and Cancel all call onDismiss, and Agree
 * calls only onAgree.
 */
package com.brivaza.airpush.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.brivaza.airpush.R
import com.brivaza.airpush.core.designsystem.AirPushColors

private val DIALOG_SHAPE = RoundedCornerShape(18.dp)
/**
 * A 999.dp radius is far more than half the 44.dp button height, so the corners clamp and each
 * button becomes a full pill.
 */
private val DIALOG_BUTTON_SHAPE = RoundedCornerShape(999.dp)

/**
 * The leading byte of each value is alpha, so the scrim is about half-opaque black and the text
 * colors are black at reduced opacity.
 */
private val DIALOG_ACCENT = Color(0xFF2E76FE)
private val DIALOG_SCRIM = Color(0x80000000)
private val DIALOG_TITLE = Color(0xF2000000)
private val DIALOG_BODY = Color(0x8C000000)
private val DIALOG_CANCEL_BG = Color(0xFFF2F4F8)
private val DIALOG_CANCEL_TEXT = Color(0x59000000)

@Composable
fun LoginAgreementDialog(
    onDismiss: () -> Unit,
    onAgree: () -> Unit,
    onOpenUserAgreement: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
) {
    // Turning off the platform default width lets the content fill the whole window, so the custom
    // scrim covers it and the card sets its own width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
        ),
    ) {
        // A null indication hides the ripple on the scrim, and remember keeps one interaction
        // source across recompositions.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(DIALOG_SCRIM)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                ),
            contentAlignment = Alignment.Center,
        ) {
            AgreementDialogContent(
                onDismiss = onDismiss,
                onAgree = onAgree,
                onOpenUserAgreement = onOpenUserAgreement,
                onOpenPrivacyPolicy = onOpenPrivacyPolicy,
            )
        }
    }
}

@Composable
private fun AgreementDialogContent(
    onDismiss: () -> Unit,
    onAgree: () -> Unit,
    onOpenUserAgreement: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
) {
    // The five strings are resolved and the annotated text is rebuilt on every composition of this
    // card.
    val agreementText = buildAgreementText(
        prefix = stringResource(R.string.login_agreement_dialog_prefix),
        userAgreement = stringResource(R.string.login_agreement_link_user),
        separator = stringResource(R.string.login_agreement_dialog_and),
        privacyPolicy = stringResource(R.string.login_agreement_link_privacy),
        suffix = stringResource(R.string.login_agreement_dialog_suffix),
    )
    // The card takes 89% of the scrim's width.
    Column(
        modifier = Modifier
            .fillMaxWidth(0.89f)
            .clip(DIALOG_SHAPE)
            .background(Color.White)
            // Consumes clicks so taps on the card don't reach the dismissing scrim.
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {},
            )
            .padding(start = 45.dp, end = 45.dp, top = 34.dp, bottom = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.login_agreement_dialog_title),
            modifier = Modifier.fillMaxWidth(),
            color = DIALOG_TITLE,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(26.dp))
        // Keying remember on the text and both callbacks rebuilds the handler when any of them
        // changes, so it never calls a stale callback. Asking for annotations at start == end ==
        // offset returns those that cover the tapped character. A tap on plain text gives a null
        // tag, and the when does nothing.
        val handleTextClick = remember(agreementText, onOpenUserAgreement, onOpenPrivacyPolicy) {
            { offset: Int ->
                val tag = agreementText.getStringAnnotations(
                    start = offset, end = offset
                ).firstOrNull()?.tag
                when (tag) {
                    AGREEMENT_USER_ANNOTATION_TAG -> onOpenUserAgreement()
                    AGREEMENT_PRIVACY_ANNOTATION_TAG -> onOpenPrivacyPolicy()
                }
            }
        }
        // ClickableText passes the handler the character offset of each tap.
        ClickableText(
            text = agreementText,
            modifier = Modifier.fillMaxWidth(),
            style = TextStyle(
                color = DIALOG_BODY,
                fontSize = 14.sp,
                lineHeight = 27.sp,
            ),
            onClick = handleTextClick,
        )
        Spacer(modifier = Modifier.height(48.dp))
        // Both buttons have weight 1f, so they split the width left over after the 18.dp spacer
        // equally.
        Row(modifier = Modifier.fillMaxWidth()) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .clip(DIALOG_BUTTON_SHAPE)
                    .background(DIALOG_CANCEL_BG)
                    .clickable(onClick = onDismiss),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.login_agreement_dialog_cancel),
                    color = DIALOG_CANCEL_TEXT,
                    fontSize = 16.sp,
                )
            }
            Spacer(modifier = Modifier.width(18.dp))
            // Agree does not close the dialog itself; it stays on screen while the caller keeps
            // composing it.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .clip(DIALOG_BUTTON_SHAPE)
                    .background(DIALOG_ACCENT)
                    .clickable(onClick = onAgree),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.login_agreement_dialog_agree),
                    color = AirPushColors.dialogConfirmText,
                    fontSize = 16.sp,
                )
            }
        }
    }
}

/**
 * Example: prefix "Read ", link "Terms", separator " and ", link "Privacy" and suffix "." put the
 * user tag on offsets 5 to 9 and the privacy tag on 15 to 21. A tap at offset 7 therefore opens
 * the user agreement.
 */
internal fun buildAgreementText(
    prefix: String,
    userAgreement: String,
    separator: String,
    privacyPolicy: String,
    suffix: String,
): AnnotatedString = buildAnnotatedString {
    append(prefix)
    pushStringAnnotation(
        tag = AGREEMENT_USER_ANNOTATION_TAG,
        annotation = AGREEMENT_USER_ANNOTATION_TAG,
    )
    pushStyle(SpanStyle(color = DIALOG_ACCENT))
    append(userAgreement)
    // Pops are last-in-first-out: the first pop ends the accent color and the second ends the
    // annotation, so neither leaks into the separator.
    pop()
    pop()
    append(separator)
    pushStringAnnotation(
        tag = AGREEMENT_PRIVACY_ANNOTATION_TAG,
        annotation = AGREEMENT_PRIVACY_ANNOTATION_TAG,
    )
    pushStyle(SpanStyle(color = DIALOG_ACCENT))
    append(privacyPolicy)
    pop()
    pop()
    append(suffix)
}

/**
 * Each tag also serves as its annotation value, but the click handler reads only the tag.
 */
internal const val AGREEMENT_USER_ANNOTATION_TAG = "user_agreement"
internal const val AGREEMENT_PRIVACY_ANNOTATION_TAG = "privacy_policy"
