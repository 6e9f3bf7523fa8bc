/*
 * Builds the app's Material3 theme from the Sb palette and three font families loaded from
 * variable font resources. Each family lists one Font per weight, all on the same resource, and
 * the private variable helper gives each entry a matching wght axis setting; for example, a
 * Bricolage style asking for ExtraBold gets the 800 entry, drawn at wght 800. SbTypography gives
 * Bricolage to the display, headline and titleLarge styles and Figtree to the rest. SbColors maps
 * the Sb colours onto a dark scheme, and DraleVanTheme hands both to MaterialTheme.
 */
package com.dralevan.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dralevan.app.R

// DraleVan theme — dark-only. Colours live in the [Sb] object.
// Typography = Bricolage Grotesque (display) + Figtree + JetBrains Mono (variable font resources).
val Bricolage = FontFamily(
    variable(R.font.bricolage_grotesque, 600),
    variable(R.font.bricolage_grotesque, 800),
)
/**
 * Figtree's weights 400, 500 and 600 are exactly the Normal, Medium and SemiBold weights that
 * SbTypography requests from it.
 */
val Figtree = FontFamily(
    variable(R.font.figtree, 400),
    variable(R.font.figtree, 500),
    variable(R.font.figtree, 600),
)
/**
 * Mono has only the 700 entry, so TextStyles.keyLarge and keyDigit, which set no weight, still
 * render with this single 700 font.
 */
val Mono = FontFamily(variable(R.font.jetbrains_mono, 700))

/** One variable font per family: a weight sets both the glyph weight and its `wght` axis. */
private fun variable(res: Int, weight: Int) = Font(
    res,
    FontWeight(weight),
    variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
)

// Display = Bricolage Grotesque. Reading = Figtree.
val SbTypography = Typography(
    displayLarge = TextStyle(fontFamily = Bricolage, fontWeight = FontWeight.ExtraBold, fontSize = 44.sp, lineHeight = 46.sp, letterSpacing = (-1.5).sp),
    headlineLarge = TextStyle(fontFamily = Bricolage, fontWeight = FontWeight.ExtraBold, fontSize = 34.sp, lineHeight = 38.sp, letterSpacing = (-1.0).sp),
    headlineMedium = TextStyle(fontFamily = Bricolage, fontWeight = FontWeight.ExtraBold, fontSize = 28.sp, lineHeight = 32.sp, letterSpacing = (-0.5).sp),
    titleLarge = TextStyle(fontFamily = Bricolage, fontWeight = FontWeight.SemiBold, fontSize = 22.sp, lineHeight = 26.sp),
    titleMedium = TextStyle(fontFamily = Figtree, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, lineHeight = 22.sp),
    bodyLarge = TextStyle(fontFamily = Figtree, fontWeight = FontWeight.Normal, fontSize = 17.sp, lineHeight = 25.sp),
    bodyMedium = TextStyle(fontFamily = Figtree, fontWeight = FontWeight.Normal, fontSize = 15.sp, lineHeight = 22.sp),
    bodySmall = TextStyle(fontFamily = Figtree, fontWeight = FontWeight.Normal, fontSize = 13.sp, lineHeight = 18.sp),
    labelLarge = TextStyle(fontFamily = Figtree, fontWeight = FontWeight.SemiBold, fontSize = 17.sp),
    labelMedium = TextStyle(fontFamily = Figtree, fontWeight = FontWeight.Medium, fontSize = 14.sp),
    labelSmall = TextStyle(fontFamily = Figtree, fontWeight = FontWeight.Medium, fontSize = 12.sp),
)

/** The DraleVan dark colour scheme for Material3. */
val SbColors = darkColorScheme(
    primary = Sb.Llave,
    onPrimary = Sb.Tinta,
    secondary = Sb.Pacto,
    onSecondary = Sb.Tinta,
    background = Sb.Tinta,
    onBackground = Sb.Niebla,
    surface = Sb.Tinta,
    onSurface = Sb.Niebla,
    surfaceVariant = Sb.Superficie,
    onSurfaceVariant = Sb.TextoSuave,
    error = Sb.Aviso,
    onError = Sb.Tinta,
    outline = Sb.Borde,
    outlineVariant = Sb.Linea,
    surfaceContainerHigh = Sb.Superficie,
    // Surface containers are pinned to the dark surface.
    surfaceContainer = Sb.Superficie,
)

/**
 * The dark SbColors scheme is applied unconditionally, with no light or dynamic scheme and no
 * check of the system dark-mode setting.
 */
@Composable
fun DraleVanTheme(content: @Composable () -> Unit) {
    // Inside content, MaterialTheme.colorScheme and MaterialTheme.typography resolve to SbColors
    // and SbTypography.
    MaterialTheme(
        colorScheme = SbColors,
        typography = SbTypography,
        content = content,
    )
}
