/*
 * A small amber pill holding a short label, for example to mark a recommended option.
 */
package com.dralevan.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Shapes
import com.dralevan.app.ui.theme.Space

/** A small amber label pill ("Recomendado"). */
@Composable
fun Tag(text: String) {
    // The background is drawn before the padding, so the amber pill spans the padding around the
    // text rather than hugging the glyphs.
    Text(
        text,
        modifier = Modifier.background(Sb.Llave, Shapes.pill).padding(horizontal = Space.xs, vertical = Space.xxs),
        color = Sb.Tinta,
        style = MaterialTheme.typography.labelSmall,
    )
}
