/*
 * Sets up the app's dark Material 3 theme. The palette colours are mapped onto a dark colour
 * scheme, and every default typography style is given the Pretendard family. StrideUpTheme passes
 * both to MaterialTheme, so any Material component inside it reads these colours and text styles.
 */
package com.lorvevo.strideup.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.lorvevo.strideup.R

/**
 * Only these five weights are bundled. Other weights requested from this family, such as Black,
 * resolve to the closest listed one through Compose's font matching.
 */
val Pretendard = FontFamily(
    Font(R.font.pretendard_regular, FontWeight.Normal),
    Font(R.font.pretendard_medium, FontWeight.Medium),
    Font(R.font.pretendard_semibold, FontWeight.SemiBold),
    Font(R.font.pretendard_bold, FontWeight.Bold),
    Font(R.font.pretendard_extrabold, FontWeight.ExtraBold)
)

/**
 * Content drawn on the accent, secondary and error colours uses night. The higher surface
 * container slots all map to carbonHigh.
 */
private val colors = darkColorScheme(
    primary = volt,
    onPrimary = night,
    secondary = silver,
    onSecondary = night,
    background = night,
    onBackground = snow,
    surface = carbon,
    onSurface = snow,
    surfaceVariant = carbonHigh,
    onSurfaceVariant = silver,
    surfaceContainer = carbon,
    surfaceContainerHigh = carbonHigh,
    surfaceContainerHighest = carbonHigh,
    outline = edge,
    outlineVariant = edge,
    error = alert,
    onError = night
)

/**
 * copy keeps each default style's size, weight, line height and spacing, and replaces only the
 * font family.
 */
private fun TextStyle.pretendard() = copy(fontFamily = Pretendard)

/**
 * The fifteen styles are passed by position, so their order must match Typography's parameter
 * order. Reading them from a default Typography keeps Material's sizes.
 */
private val typography = Typography().run {
    Typography(
        displayLarge.pretendard(), displayMedium.pretendard(), displaySmall.pretendard(),
        headlineLarge.pretendard(), headlineMedium.pretendard(), headlineSmall.pretendard(),
        titleLarge.pretendard(), titleMedium.pretendard(), titleSmall.pretendard(),
        bodyLarge.pretendard(), bodyMedium.pretendard(), bodySmall.pretendard(),
        labelLarge.pretendard(), labelMedium.pretendard(), labelSmall.pretendard()
    )
}

/** The dark theme that the three programs share. */
@Composable
fun StrideUpTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, typography = typography, content = content)
}
