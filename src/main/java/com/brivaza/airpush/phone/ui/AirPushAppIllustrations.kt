/*
 * Shows one drawable from the device feature module's resources as a single-color icon, for
 * screens that only need to place it.
 */
package com.brivaza.airpush.phone.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.brivaza.airpush.feature.device.R

/**
 * The icon is a fixed 62 dp square, and its tint replaces its own colors with one constant color.
 */
internal object AirPushAppIllustrations {
    // Tinted "find info" icon.
    internal val findInfoIllustration: @Composable () -> Unit = {
        Image(painter = painterResource(R.drawable.airpush_find_info), contentDescription = null, modifier = Modifier.size(62.dp), colorFilter = ColorFilter.tint(Color(4294927721L)))
    }
}
