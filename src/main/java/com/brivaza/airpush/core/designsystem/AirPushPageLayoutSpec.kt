/*
 * Groups five Float ratios that place a page's header, card and content.
 */
package com.brivaza.airpush.core.designsystem

data class AirPushPageLayoutSpec(
    val headerBottomRatio: Float,
    val cardStartRatio: Float,
    val cardHeightRatio: Float,
    val contentStartRatio: Float,
    val contentHeightRatio: Float,
)
