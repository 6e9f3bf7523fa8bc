/*
 * The main call to action: a full-width pill button whose colours default to amber fill with ink
 * text. Callers may pass other colours, and the disabled look is derived from whichever pair is
 * used.
 */
package com.dralevan.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Shapes
import com.dralevan.app.ui.theme.Sizes

/** The main full-width action: amber fill, ink text; faded while disabled. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    containerColor: Color = Sb.Llave,
    contentColor: Color = Sb.Tinta,
) {
    // The disabled colours are the same two colours made translucent, the fill at 40% and the text
    // at 70% opacity. A custom red button therefore fades to pale red rather than to a theme grey.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(Sizes.button),
        enabled = enabled,
        shape = Shapes.pill,
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor,
            disabledContainerColor = containerColor.copy(alpha = 0.4f),
            disabledContentColor = contentColor.copy(alpha = 0.7f),
        ),
    ) {
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}
