/*
 * Ties a gesture type to the label and icon resources for one key.
 */
package com.brivaza.airpush.feature.touch

import com.brivaza.airpush.core.model.TouchGestureType

internal data class TouchKeyItem(
    val gestureType: TouchGestureType,
    val labelRes: Int,
    val iconRes: Int,
)
