/*
 * Each composable renders one localized string resource as plain Text, with no styling, state or
 * click handling of its own.
 */
package com.brivaza.airpush.feature.mine

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
internal fun ShareInvitationTitle() {
    Text(stringResource(R.string.ui_share_invite_title))
}

@Composable
internal fun ShareInvitationCopyLabel() {
    Text(stringResource(R.string.ui_copy_link))
}

@Composable
internal fun ShareInvitationConfirmLabel() {
    Text(stringResource(R.string.ui_send))
}
