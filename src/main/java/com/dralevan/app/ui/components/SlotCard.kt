/*
 * Draws a placeholder row for something not yet added: a dashed rounded outline around an icon and
 * a title, with the whole row as the tap target.
 */
package com.dralevan.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Shapes
import com.dralevan.app.ui.theme.Sizes
import com.dralevan.app.ui.theme.Space
import com.dralevan.app.ui.theme.Strokes

/** An empty slot in a list: a dashed card with an icon and a title; tapping runs [action]. */
@Composable
fun SlotCard(title: String, icon: ImageVector, action: () -> Unit, tint: Color = Sb.TextoSuave) {
    // clip comes before clickable so the press ripple stays inside the rounded shape. drawBehind
    // paints the outline at full size, and padding comes last so it insets only the icon and text,
    // not the outline.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(Shapes.card)
            .clickable(onClick = action)
            .drawBehind {
                // The dash length is also used as the gap, giving evenly spaced dashes of
                // Strokes.dash on and off.
                val dash = Strokes.dash.toPx()
                // The outline radius is a fixed 16 dp, separate from the Shapes.card used by clip,
                // so the outline and the ripple line up only if Shapes.card has the same radius.
                drawRoundRect(
                    Sb.Borde,
                    cornerRadius = CornerRadius(16.dp.toPx()),
                    style = Stroke(Strokes.bold.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash, dash))),
                )
            }
            .padding(Space.l),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the title beside it carries the meaning.
        Icon(icon, contentDescription = null, Modifier.size(Sizes.iconL), tint = tint)
        Spacer(Modifier.width(Space.s))
        Text(title, style = MaterialTheme.typography.titleMedium, color = Sb.Niebla)
    }
}
