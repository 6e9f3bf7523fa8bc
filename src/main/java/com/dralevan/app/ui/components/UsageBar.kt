package com.dralevan.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.progressSemantics
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Shapes
import com.dralevan.app.ui.theme.Sizes

/** A horizontal progress bar; [fraction] is clamped to 0..1. */
@Composable
fun UsageBar(fraction: Float, color: Color, modifier: Modifier = Modifier, trackColor: Color = Sb.Linea) {
    val f = fraction.coerceIn(0f, 1f)
    Box(
        modifier.progressSemantics(f).fillMaxWidth().height(Sizes.usageBar).background(trackColor, Shapes.pill),
    ) {
        Box(Modifier.fillMaxWidth(f).fillMaxHeight().background(color, Shapes.pill))
    }
}
