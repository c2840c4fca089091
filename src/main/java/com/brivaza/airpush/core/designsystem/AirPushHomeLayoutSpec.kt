/*
 * Holds nine Float ratios, with value equality and copy from the data class, for the header,
 * device card, feature grid and GPS sections.
 */
package com.brivaza.airpush.core.designsystem

data class AirPushHomeLayoutSpec(
    val headerBottomRatio: Float,
    val deviceCardStartRatio: Float,
    val deviceCardHeightRatio: Float,
    val featureTitleStartRatio: Float,
    val featureGridStartRatio: Float,
    val featureGridHeightRatio: Float,
    val gpsTitleStartRatio: Float,
    val gpsCardStartRatio: Float,
    val gpsCardHeightRatio: Float,
)
