/*
 * One line of a numbered or illustrated explanation: a round badge on the left, and a title with
 * optional body text on the right.
 */
package com.dralevan.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Shapes
import com.dralevan.app.ui.theme.Sizes
import com.dralevan.app.ui.theme.Space

/** One step of an explanation: a round badge (its [number] or [icon]) beside a title and body. */
@Composable
fun StepLine(
    title: String,
    body: String? = null,
    icon: ImageVector? = null,
    number: Int? = null,
    color: Color = Sb.Superficie,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(Sizes.stepBadge).background(color, Shapes.pill), contentAlignment = Alignment.Center) {
            // A number wins over an icon when both are given. With neither, the badge is an empty
            // circle of [color].
            if (number != null) {
                Text(number.toString(), color = Sb.Llave, style = MaterialTheme.typography.titleMedium)
            } else if (icon != null) {
                Icon(icon, contentDescription = null, Modifier.size(Sizes.iconM), tint = Sb.Llave)
            }
        }
        Spacer(Modifier.width(Space.m))
        // weight(1f) gives the text column the remaining width, so long titles and bodies wrap
        // beside the badge.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            // Without a body, the column is a single title line. The row centres the badge
            // vertically against however tall the text column turns out to be.
            if (body != null) Text(body, color = Sb.TextoSuave, style = MaterialTheme.typography.bodySmall)
        }
    }
}
