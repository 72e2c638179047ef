/*
 * Sets up the app's Material 3 theme from a dark and a light color scheme, a typography set and
 * shared corner shapes, which LinkdDmrTheme picks from and hands to MaterialTheme so the wrapped
 * content reads them through MaterialTheme. The dark colors come mostly from LinkdColors, while
 * the light colors are literal values. LinkdCardShape is used both as the theme's medium shape and
 * directly by components.
 */
package com.selsatia.dmr.core.ui

import com.selsatia.dmr.R
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Monospace family for numeric readouts.
val JetBrainsMono: FontFamily = FontFamily(Font(R.font.jetbrains_mono))

// Gemeinsame Kartenform (14dp) fuer Theme und Komponenten.
val LinkdCardShape = RoundedCornerShape(14.dp)

/**
 * Roles not listed here keep the darkColorScheme defaults. Secondary and tertiary share the bright
 * blue, so they look the same.
 */
private val darkColors = darkColorScheme(
    primary = LinkdColors.primaryBlue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF062F59),
    onPrimaryContainer = Color(0xFFD5E9FF),
    secondary = LinkdColors.primaryBlueBright,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFF0A3D70),
    onSecondaryContainer = Color(0xFFD5E9FF),
    tertiary = LinkdColors.primaryBlueBright,
    tertiaryContainer = Color(0xFF0A3D70),
    onTertiaryContainer = Color(0xFFD5E9FF),
    background = LinkdColors.background,
    onBackground = LinkdColors.textPrimary,
    surface = LinkdColors.surface,
    onSurface = LinkdColors.textPrimary,
    surfaceVariant = LinkdColors.surfaceElevated,
    onSurfaceVariant = LinkdColors.textSecondary,
    error = LinkdColors.error,
    onError = Color.White,
    outline = LinkdColors.border,
)

/**
 * Sets fewer roles than the dark scheme: the container, secondary and tertiary roles keep
 * lightColorScheme defaults rather than matching the blue palette.
 */
private val lightColors = lightColorScheme(
    primary = Color(0xFF0066C2),
    onPrimary = Color.White,
    background = Color(0xFFF4F7FB),
    onBackground = Color(0xFF101419),
    surface = Color.White,
    onSurface = Color(0xFF101419),
    surfaceVariant = Color(0xFFE6EBF2),
    onSurfaceVariant = Color(0xFF4E5968),
    error = Color(0xFFC62836),
    onError = Color.White,
    outline = Color(0xFFC7CFD9),
)

/**
 * Only seven styles are overridden, and the other Typography slots keep Material defaults.
 * labelLarge sets no lineHeight, so it keeps the default line height.
 */
private val linkdTypography = Typography(
    displaySmall = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Bold,
        fontSize = 34.sp,
        lineHeight = 40.sp,
    ),
    headlineSmall = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 24.sp,
        lineHeight = 30.sp,
    ),
    titleLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 20.sp,
        lineHeight = 26.sp,
    ),
    titleMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp,
        lineHeight = 22.sp,
    ),
    bodyLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontSize = 16.sp,
        lineHeight = 24.sp,
    ),
    bodyMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    ),
    labelLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Bold,
        fontSize = 14.sp,
        letterSpacing = 0.5.sp,
    )
)

/**
 * Because darkTheme defaults to true, a caller that passes no arguments gets the dark scheme
 * whatever the system setting is.
 */
@Composable
fun LinkdDmrTheme(
    darkTheme: Boolean = true,
    forceLightTheme: Boolean = false,
    content: @Composable () -> Unit,
) {
    // darkTheme = false folgt dem System-Theme; forceLightTheme hat Vorrang.
    val colorScheme = when {
        // Checked first, so a forced light theme overrides both darkTheme and the system setting.
        forceLightTheme -> lightColors
        // With darkTheme=false, a dark system gives darkColors and a light system falls through to
        // lightColors.
        darkTheme || isSystemInDarkTheme() -> darkColors
        else -> lightColors
    }

    // The shapes copy the enclosing theme's shapes, so extraSmall and extraLarge stay inherited
    // while small, medium and large become 10dp, 14dp and 20dp.
    MaterialTheme(
        colorScheme = colorScheme,
        shapes = MaterialTheme.shapes.copy(
            small = RoundedCornerShape(10.dp),
            medium = LinkdCardShape,
            large = RoundedCornerShape(20.dp)
        ),
        typography = linkdTypography,
        content = content
    )
}
