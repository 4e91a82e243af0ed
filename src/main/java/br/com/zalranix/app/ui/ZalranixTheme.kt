/*
 * Supplies the app's Material 3 theme by wrapping composable content in one fixed dark color
 * scheme with default typography.
 */
package br.com.zalranix.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only dark values exist and ZalranixTheme always passes this scheme, so the look ignores the system
 * light or dark setting; each on- color is for text and icons drawn over its paired color.
 */
private val ZalranixDark: ColorScheme = darkColorScheme(
    primary = Color(0xFFA78BFA),
    onPrimary = Color(0xFF0A0710),
    primaryContainer = Color(0xFF251A3D),
    onPrimaryContainer = Color(0xFFEDE9FE),
    secondary = Color(0xFF2DD4BF),
    onSecondary = Color(0xFF031713),
    background = Color(0xFF070A10),
    onBackground = Color(0xFFF7F8FB),
    surface = Color(0xFF0F141E),
    onSurface = Color(0xFFF7F8FB),
    surfaceVariant = Color(0xFF171D28),
    onSurfaceVariant = Color(0xFF9CA8BA),
    error = Color(0xFFFF6B7A),
    outline = Color(0xFF303847)
)

@Composable
fun ZalranixTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = ZalranixDark,
        typography = Typography(),
        content = content
    )
}
