/*
 * Holds a title string resource id and a click action.
 */
package com.brivaza.airpush.feature.mine

import androidx.annotation.StringRes

internal data class PrivacyCenterEntry(
    @StringRes val titleRes: Int,
    val onClick: () -> Unit,
)
