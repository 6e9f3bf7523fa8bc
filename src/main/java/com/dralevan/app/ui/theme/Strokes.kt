package com.dralevan.app.ui.theme

import androidx.compose.ui.unit.dp

/** Stroke widths. */
object Strokes {
    /**
     * These widths are in dp, so strokes scale with screen density.
     */
    val hairline = 1.dp
    val bold = 2.dp
    /** key-ring dial. */
    val ring = 8.dp
    /** dashed stroke. */
    val dash = 6.dp
}
