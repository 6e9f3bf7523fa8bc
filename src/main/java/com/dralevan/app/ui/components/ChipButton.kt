/*
 * Restyles Material's outlined button as a short pill in the theme's colours, for compact actions
 * inside cards.
 */
package com.dralevan.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Shapes
import com.dralevan.app.ui.theme.Sizes
import com.dralevan.app.ui.theme.Space
import com.dralevan.app.ui.theme.Strokes

/** A compact outlined pill for an action inside a card. */
@Composable
fun ChipButton(text: String, onClick: () -> Unit) {
    // The height is fixed at Sizes.chip and the padding is horizontal only, so the label sits
    // centred in the fixed height. contentColor gives the label the Llave colour.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.height(Sizes.chip),
        shape = Shapes.pill,
        border = BorderStroke(Strokes.hairline, Sb.Borde),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Sb.Llave),
        contentPadding = PaddingValues(horizontal = Space.m),
    ) {
        // labelMedium keeps the label small enough to fit the chip's height.
        Text(text, style = MaterialTheme.typography.labelMedium)
    }
}
