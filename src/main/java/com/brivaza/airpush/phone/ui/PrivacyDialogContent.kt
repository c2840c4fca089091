/*
 * Keeps composable lambdas for a privacy dialog as stored values: two button labels and an
 * account-deletion progress indicator. The labels take a RowScope receiver, so they can be passed
 * straight into the content slot of Material3 buttons. The reject label uses an app string, and
 * the OK label uses the platform's own string. The progress row becomes the content of a Surface
 * with the theme's large shape, so that Surface is the piece to show on its own.
 */
package com.brivaza.airpush.phone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.brivaza.airpush.phone.R

internal object PrivacyDialogContent {

    // Label of the reject button.
    internal val rejectButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.privacy_reject))
    }

    // Label of the OK button.
    internal val okButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(android.R.string.ok))
    }

    // Progress row shown while the account is being deleted.
    internal val deletionProgressRow: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no progress value, the spinner is indeterminate and keeps animating. The fixed
            // 24 dp size and 2 dp stroke keep it close to the height of the text beside it.
            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            Text(stringResource(R.string.privacy_account_delete_processing))
        }
    }

    // Surface wrapping the progress row.
    internal val deletionProgressSurface: @Composable () -> Unit = {
        Surface(shape = MaterialTheme.shapes.large, content = deletionProgressRow)
    }
}
