/*
 * Turns a safe drawing area in dp into scale factors against a portrait or landscape design base
 * size, and maps design ratios and design values onto that area. calculate picks the base by
 * orientation and divides each side by it. It keeps the smaller of the two factors as
 * uniformScale, so uniformly scaled sizes fit both axes.
 */
package com.brivaza.airpush.core.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min

data class AirPushLayoutMetrics(
    val safeWidth: Dp,
    val safeHeight: Dp,
    val isLandscape: Boolean,
    val widthScale: Float,
    val heightScale: Float,
    val uniformScale: Float,
    val fontScale: Float,
) {
    fun width(widthRatio: Float): Dp = safeWidth * widthRatio

    fun height(heightRatio: Float): Dp = safeHeight * heightRatio

    fun x(xRatio: Float): Dp = safeWidth * xRatio

    fun y(yRatio: Float): Dp = safeHeight * yRatio

    /**
     * Both scaled helpers multiply by uniformScale. Text size therefore follows the layout scale,
     * and the stored fontScale is not applied here.
     */
    fun scaledDp(designValue: Float): Dp = (designValue * uniformScale).dp

    fun scaledSp(designValue: Float): TextUnit = (designValue * uniformScale).sp

    companion object {
        fun calculate(
            safeWidth: Dp,
            safeHeight: Dp,
            fontScale: Float,
        ): AirPushLayoutMetrics {
            // Equal width and height count as portrait.
            val isLandscape = safeWidth > safeHeight
            val baseWidth = if (isLandscape) BASE_WIDTH_LANDSCAPE else BASE_WIDTH_PORTRAIT
            val baseHeight = if (isLandscape) BASE_HEIGHT_LANDSCAPE else BASE_HEIGHT_PORTRAIT
            // Example: a safe area twice the base width and 1.5 times the base height gives
            // widthScale 2, heightScale 1.5 and uniformScale 1.5.
            val widthScale = safeWidth.value / baseWidth
            val heightScale = safeHeight.value / baseHeight
            // fontScale is clamped to at least 1, so a system font setting below 1 is stored as 1.
            return AirPushLayoutMetrics(
                safeWidth = safeWidth,
                safeHeight = safeHeight,
                isLandscape = isLandscape,
                widthScale = widthScale,
                heightScale = heightScale,
                uniformScale = min(widthScale, heightScale),
                fontScale = fontScale.coerceAtLeast(1f),
            )
        }

        private const val BASE_WIDTH_PORTRAIT: Float = AirPushDesignSpec.PORTRAIT_BASE_WIDTH
        private const val BASE_HEIGHT_PORTRAIT: Float = AirPushDesignSpec.PORTRAIT_BASE_HEIGHT
        private const val BASE_WIDTH_LANDSCAPE: Float = AirPushDesignSpec.LANDSCAPE_BASE_WIDTH
        private const val BASE_HEIGHT_LANDSCAPE: Float = AirPushDesignSpec.LANDSCAPE_BASE_HEIGHT
    }
}
