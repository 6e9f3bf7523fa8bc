/*
 * A borderless text action whose colour defaults to the soft text shade. Callers pass [color] to
 * stress it, and its label uses the same labelLarge style as the other buttons.
 */
package com.dralevan.app.ui.components

import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.dralevan.app.ui.theme.Sb

/** A text-only action for the lesser choice ("Ahora no"). */
@Composable
fun QuietButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, color: Color = Sb.TextoSuave) {
    TextButton(onClick = onClick, modifier = modifier, colors = ButtonDefaults.textButtonColors(contentColor = color)) {
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}
