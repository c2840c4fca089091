/*
 * Pairs a cast sheet destination with the icon and label resource IDs shown for it.
 */
package com.brivaza.airpush.feature.cast

internal data class PhoneCastSheetItem(
    val destination: PhoneCastSheetDestination,
    val iconRes: Int,
    val labelRes: Int,
)
