/*
 * Builds the app's Material 3 theme from a fixed light color scheme and a typography set in which
 * every default Material style keeps its metrics but uses device sans-serif fonts. AirPushTheme
 * installs both through MaterialTheme, then makes bodyMedium the ambient text style for content.
 */
package com.brivaza.airpush.core.designsystem

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.DeviceFontFamilyName
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

@Composable
fun AirPushTheme(content: @Composable () -> Unit) {
  MaterialTheme(
    colorScheme = AirPushLightColorScheme,
    typography = AirPushTypography,
  ) {
    // This sits inside MaterialTheme so MaterialTheme.typography resolves to AirPushTypography
    // rather than an outer theme's typography; unstyled text in content then uses the custom
    // bodyMedium.
    ProvideTextStyle(
      value = MaterialTheme.typography.bodyMedium,
      content = content,
    )
  }
}

/**
 * Only Normal and Medium weights are declared, mapped to the device fonts named here.
 */
val AirPushFontFamily =
  FontFamily(
    Font(DeviceFontFamilyName("sans-serif"), FontWeight.Normal),
    Font(DeviceFontFamilyName("sans-serif-medium"), FontWeight.Medium),
  )

/**
 * Color roles not set here, such as onSecondary or error, keep lightColorScheme's defaults.
 */
private val AirPushLightColorScheme =
  lightColorScheme(
    primary = Color(0xFF1688F8),
    onPrimary = Color.White,
    secondary = Color(0xFF45CFF2),
    background = Color(0xFFF8FAFD),
    onBackground = Color(0xFF171A20),
    surface = Color.White,
    onSurface = Color(0xFF171A20),
  )

/**
 * Serves as the base, so each style keeps Material's default size, line height and weight.
 */
private val DefaultTypography = Typography()

private val AirPushTypography = Typography(
  displayLarge = DefaultTypography.displayLarge.airPushFont(),
  displayMedium = DefaultTypography.displayMedium.airPushFont(),
  displaySmall = DefaultTypography.displaySmall.airPushFont(),
  headlineLarge = DefaultTypography.headlineLarge.airPushFont(),
  headlineMedium = DefaultTypography.headlineMedium.airPushFont(),
  headlineSmall = DefaultTypography.headlineSmall.airPushFont(),
  titleLarge = DefaultTypography.titleLarge.airPushFont(),
  titleMedium = DefaultTypography.titleMedium.airPushFont(),
  titleSmall = DefaultTypography.titleSmall.airPushFont(),
  bodyLarge = DefaultTypography.bodyLarge.airPushFont(),
  bodyMedium = DefaultTypography.bodyMedium.airPushFont(),
  bodySmall = DefaultTypography.bodySmall.airPushFont(),
  labelLarge = DefaultTypography.labelLarge.airPushFont(),
  labelMedium = DefaultTypography.labelMedium.airPushFont(),
  labelSmall = DefaultTypography.labelSmall.airPushFont(),
)

/**
 * copy replaces only fontFamily and leaves every other attribute of the receiver unchanged.
 */
private fun TextStyle.airPushFont(): TextStyle = copy(fontFamily = AirPushFontFamily)
