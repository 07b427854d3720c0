/*
 * Builds the app's Material 3 theme from a fixed light color scheme, five corner sizes and four
 * text styles, taking several colors from VepcTokens. The content is then wrapped in a Surface
 * painted with the default background. Screens therefore inherit these colors, shapes and text
 * sizes. The light scheme is used whatever the system setting. MelTurTheme is a deprecated alias
 * that delegates to the same theme.
 */
package com.drasavo.gestao.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun VepcGestaoTheme(content: @Composable () -> Unit) {
    val colors = lightColorScheme(
        primary = Color(0xFF0864C4),
        onPrimary = Color.White,
        primaryContainer = Color(0xFFE7EEF3),
        onPrimaryContainer = Color.Black,
        secondary = Color(0xFF795500),
        onSecondary = Color.White,
        secondaryContainer = Color(0xFFFFE6AA),
        onSecondaryContainer = Color.Black,
        background = VepcTokens.FundoPadrao,
        onBackground = VepcTokens.TextoPrincipal,
        surface = Color.White,
        onSurface = VepcTokens.TextoPrincipal,
        surfaceVariant = Color(0xFFEDF1F4),
        onSurfaceVariant = VepcTokens.TextoSecundario,
        error = VepcTokens.AlertaVermelho,
        outline = Color(0xFF7A8998),
    )
    val shapes = Shapes(
        extraSmall = RoundedCornerShape(8.dp),
        small = RoundedCornerShape(12.dp),
        medium = RoundedCornerShape(16.dp),
        large = RoundedCornerShape(20.dp),
        extraLarge = RoundedCornerShape(24.dp),
    )
    // Only these four styles are replaced, and the rest keep Material's defaults. bodyMedium and
    // labelLarge match bodyLarge, so body and button text share 16.sp.
    val typography = Typography(
        bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 22.sp),
        bodyMedium = TextStyle(fontSize = 16.sp, lineHeight = 22.sp),
        bodySmall = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
        labelLarge = TextStyle(fontSize = 16.sp, lineHeight = 22.sp),
    )
    MaterialTheme(colorScheme = colors, shapes = shapes, typography = typography) {
        // This background equals the scheme's background, so Material's contentColorFor picks
        // onBackground (TextoPrincipal) as the default text color inside.
        Surface(color = VepcTokens.FundoPadrao) { content() }
    }
}

/**
 * ReplaceWith lets the IDE rewrite existing MelTurTheme calls to VepcGestaoTheme.
 */
@Deprecated(
    message = "Substituído por VepcGestaoTheme para aplicação genérica multiempresa",
    replaceWith = ReplaceWith("VepcGestaoTheme(content)"),
)
@Composable
fun MelTurTheme(content: @Composable () -> Unit) = VepcGestaoTheme(content)
