/*
 * Wraps content in a Material 3 theme built from the app's colors and text styles, under a density
 * whose font scale is fixed at 1, so sp sizes ignore the system font-size setting. By default,
 * appColorScheme builds a light scheme from AppColors, and appTypography fills six Material slots
 * from AppTextStyles, leaving the other slots at Material defaults.
 */
package com.zalvoza.translator.shared

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

@Composable
fun AppTheme(
    colorScheme: ColorScheme = appColorScheme(),
    typography: Typography = appTypography(),
    content: @Composable () -> Unit
) {
    // Provided outside MaterialTheme so every composable inside content reads the fixed font
    // scale, while the screen density stays the same.
    CompositionLocalProvider(LocalDensity provides LocalDensity.current.withFixedFontScale()) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = typography,
            content = content
        )
    }
}

// Keeps the screen density but ignores the system font scale.
fun Density.withFixedFontScale(): Density = Density(density, fontScale = 1f)

fun appColorScheme(): ColorScheme {
    return lightColorScheme(
        primary = AppColors.brandPrimary,
        onPrimary = AppColors.textOnBrand,
        background = AppColors.surfaceSecondary,
        onBackground = AppColors.textPrimary,
        surface = AppColors.surfacePrimary,
        onSurface = AppColors.textPrimary,
        surfaceVariant = AppColors.surfaceAccentSubtle,
        onSurfaceVariant = AppColors.textSecondary,
        scrim = AppColors.scrim
    )
}

fun appTypography(): Typography {
    // The names do not match one to one: bodyMedium takes body at 14.sp and bodySmall takes
    // caption at 12.sp.
    return Typography(
        titleLarge = AppTextStyles.titleLarge.textStyle,
        titleMedium = AppTextStyles.titleMedium.textStyle,
        bodyLarge = AppTextStyles.bodyLarge.textStyle,
        bodyMedium = AppTextStyles.body.textStyle,
        bodySmall = AppTextStyles.caption.textStyle,
        labelSmall = AppTextStyles.miniSemibold.textStyle
    )
}
