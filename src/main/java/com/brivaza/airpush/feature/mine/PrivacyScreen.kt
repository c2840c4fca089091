/*
 * Builds the privacy center screen. It shows a scrollable column of tappable rows, a back button
 * drawn over that column, and a heading. The first six rows route taps through caller-supplied
 * callbacks: five open a PrivacyDocumentType document and one opens app permissions. These six
 * rows are always enabled. Three action rows follow them: revoke consents, clear local records and
 * delete account. Each action row's enabled flag comes from the caller. Every row is drawn by
 * PrivacyRow, which sizes itself from the AirPushLayoutMetrics that AirPushLayoutFrame provides.
 */
package com.brivaza.airpush.feature.mine

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.brivaza.airpush.core.designsystem.AirPushColors
import com.brivaza.airpush.core.designsystem.AirPushLayoutFrame
import com.brivaza.airpush.core.designsystem.AirPushLayoutMetrics
import com.brivaza.airpush.core.designsystem.AirPushSecondaryBackNavigation
import com.brivaza.airpush.core.designsystem.airPushSecondaryPageBackground

/**
 * One shape is shared by the drop shadow and the clip so that the shadow outline matches the
 * rounded white card exactly.
 */
private val PRIVACY_ROW_SHAPE = RoundedCornerShape(10.dp)
/**
 * Soft shadow pushed 4dp downward. It is spread 2dp beyond the card edges, so it shows mostly
 * below each row.
 */
private val PRIVACY_ROW_SHADOW = Shadow(
    radius = 11.2.dp,
    color = Color(0x1AC8CDD8),
    spread = 2.dp,
    offset = DpOffset(x = 0.dp, y = 4.dp)
)

/**
 * Stateless screen: every navigation and destructive action is handed back to the caller, and the
 * three can* flags decide whether those action rows react to taps.
 */
@Composable
fun PrivacyScreen(
    onBack: () -> Unit,
    onOpenDocument: (PrivacyDocumentType) -> Unit,
    onOpenAppPermissions: () -> Unit,
    onRevokeFeatureConsents: () -> Unit,
    onClearLocalDeviceRecords: () -> Unit,
    canClearLocalDeviceRecords: Boolean,
    canRevokeFeatureConsents: Boolean,
    onDeleteAccountRequested: () -> Unit,
    canDeleteAccount: Boolean,
    modifier: Modifier = Modifier
) {
    // Keyed on onOpenDocument, so each of these five lambdas keeps its identity across
    // recompositions until the caller passes a different callback. Without the key, a new callback
    // would be ignored and a stale one called.
    val openUserAgreement = remember(onOpenDocument) { { onOpenDocument(PrivacyDocumentType.USER_AGREEMENT) } }
    val openPrivacyPolicy = remember(onOpenDocument) { { onOpenDocument(PrivacyDocumentType.PRIVACY_POLICY) } }
    val openLegalStatement = remember(onOpenDocument) { { onOpenDocument(PrivacyDocumentType.LEGAL_STATEMENT) } }
    val openThirdPartyStatement = remember(onOpenDocument) { { onOpenDocument(PrivacyDocumentType.THIRD_PARTY_STATEMENT) } }
    val openPermissionDescription = remember(onOpenDocument) { { onOpenDocument(PrivacyDocumentType.PERMISSION_DESCRIPTION) } }
    // List order is display order. The app-permissions entry passes the caller's callback straight
    // through, since it needs no document type bound to it.
    val privacyEntries = listOf(
        PrivacyCenterEntry(R.string.privacy_center_user_agreement, openUserAgreement),
        PrivacyCenterEntry(R.string.privacy_center_privacy_policy, openPrivacyPolicy),
        PrivacyCenterEntry(R.string.privacy_center_legal_statement, openLegalStatement),
        PrivacyCenterEntry(R.string.privacy_center_third_party, openThirdPartyStatement),
        PrivacyCenterEntry(R.string.privacy_center_permission_description, openPermissionDescription),
        PrivacyCenterEntry(R.string.privacy_center_app_permissions, onOpenAppPermissions)
    )

    AirPushLayoutFrame(modifier = modifier.airPushSecondaryPageBackground()) { layout ->
        val contentFraction = if (layout.isLandscape) 0.58f else 0.8933f
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // The status bar inset and top padding come before verticalScroll, so they stay fixed
            // outside the scrolling area. The navigation bar inset comes after it and scrolls as
            // bottom space inside the content.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(top = layout.scaledDp(if (layout.isLandscape) 22f else 54f))
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(R.string.privacy_center_title),
                    color = AirPushColors.textPrimary,
                    fontSize = layout.scaledSp(24f),
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(layout.scaledDp(if (layout.isLandscape) 16f else 28f)))
                Column(
                    modifier = Modifier.fillMaxWidth(contentFraction),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Only gaps between rows are added, not after the last one. Six entries
                    // therefore produce five 8-unit spacers.
                    privacyEntries.forEachIndexed { index, entry ->
                        PrivacyRow(
                            layout = layout,
                            title = stringResource(entry.titleRes),
                            onClick = entry.onClick,
                            enabled = true
                        )
                        if (index < privacyEntries.lastIndex) {
                            Spacer(modifier = Modifier.height(layout.scaledDp(8f)))
                        }
                    }
                }
                // Keeps the action rows the same 8-unit distance from the document list as the
                // list rows are from each other.
                Spacer(modifier = Modifier.height(layout.scaledDp(8f)))
                // PrivacyRow fills its maximum width, so this Box is what narrows each action row
                // to contentFraction, matching the list above.
                Box(modifier = Modifier.fillMaxWidth(contentFraction)) {
                    PrivacyRow(
                        layout = layout,
                        title = stringResource(R.string.privacy_revoke_entry),
                        onClick = onRevokeFeatureConsents,
                        enabled = canRevokeFeatureConsents
                    )
                }
                Spacer(modifier = Modifier.height(layout.scaledDp(8f)))
                Box(modifier = Modifier.fillMaxWidth(contentFraction)) {
                    PrivacyRow(
                        layout = layout,
                        title = stringResource(R.string.privacy_clear_records_entry),
                        onClick = onClearLocalDeviceRecords,
                        enabled = canClearLocalDeviceRecords
                    )
                }
                Spacer(modifier = Modifier.height(layout.scaledDp(8f)))
                Box(modifier = Modifier.fillMaxWidth(contentFraction)) {
                    PrivacyRow(
                        layout = layout,
                        title = stringResource(R.string.privacy_account_delete_entry),
                        onClick = onDeleteAccountRequested,
                        enabled = canDeleteAccount
                    )
                }
                Spacer(modifier = Modifier.height(layout.scaledDp(24f)))
            }
            // Declared after the Column in the same Box, so it is drawn on top of the scrolling
            // content at the top-start corner. It gets its own status bar padding so it clears the
            // status bar independently.
            AirPushSecondaryBackNavigation(
                onBack,
                stringResource(R.string.profile_back),
                Color.Unspecified,
                Modifier.statusBarsPadding()
            )
        }
    }
}

/**
 * Draws one white rounded card with a title and a trailing chevron. When enabled is false, taps
 * are ignored.
 */
@Composable
private fun PrivacyRow(
    layout: AirPushLayoutMetrics,
    title: String,
    onClick: () -> Unit,
    enabled: Boolean
) {
    // Modifier order matters here. The shadow comes before clip, so it is not cut off. Clip comes
    // before background and clickable, so the fill and the touch ripple stay rounded. Clickable
    // comes before padding, so the padded area is also tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .dropShadow(shape = PRIVACY_ROW_SHAPE, shadow = PRIVACY_ROW_SHADOW)
            .clip(PRIVACY_ROW_SHAPE)
            .background(Color.White)
            .clickable(enabled = enabled, onClick = onClick)
            .heightIn(min = layout.scaledDp(52f))
            .padding(horizontal = layout.scaledDp(16f), vertical = layout.scaledDp(12f)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the title all space left after the chevron. A long title wraps rather
        // than pushing the chevron off the row.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = AirPushColors.textPrimary,
            fontSize = layout.scaledSp(14f),
            fontWeight = FontWeight.Medium
        )
        // Decorative arrow with a null contentDescription, so accessibility services read only the
        // title.
        Image(
            painter = painterResource(id = R.drawable.airpush_chevron_right),
            contentDescription = null,
            modifier = Modifier.size(width = layout.scaledDp(5f), height = layout.scaledDp(10f))
        )
    }
}
