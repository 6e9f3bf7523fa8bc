package com.dralevan.app.ui.theme

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Shape radii. */
object Shapes {
    /** rounded-square app-logo corner ratio (of size). */
    const val logoCornerRatio = 0.25f
    /** inner glyph ratio for a logo tile (of the logo size). */
    const val logoInnerRatio = 0.74f

    /** Card corners. */
    val card = RoundedCornerShape(16.dp)
    /** Small field corners. */
    val field = RoundedCornerShape(12.dp)
    /** Fully rounded pill. */
    val pill = CircleShape
}
