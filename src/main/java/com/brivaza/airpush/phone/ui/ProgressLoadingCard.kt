package com.brivaza.airpush.phone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Spinner and one line of progress text on a surface, shown while a long operation runs; the same
 * row the privacy dialogs' progress singleton draws, with the caller's text.
 */
@Composable
fun ProgressLoadingCard(
    modifier: Modifier = Modifier,
    text: String,
) {
    Surface(modifier = modifier, shape = MaterialTheme.shapes.large) {
        Row(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Fixed 24dp size so the spinner lines up with the text in the row.
            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            Text(text)
        }
    }
}
