/*
 * A bordered, unfilled button for second-rank actions. It shares PrimaryButton's full width,
 * Sizes.button height and pill shape, so the two stack evenly.
 */
package com.dralevan.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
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
import com.dralevan.app.ui.theme.Strokes

/** A secondary full-width action: outlined, light text. */
@Composable
fun OutlineButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(Sizes.button),
        shape = Shapes.pill,
        border = BorderStroke(Strokes.hairline, Sb.Borde),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Sb.Niebla),
    ) {
        // The text takes its colour from the button's content colour, Sb.Niebla, set above,
        // because no colour is passed here.
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}
