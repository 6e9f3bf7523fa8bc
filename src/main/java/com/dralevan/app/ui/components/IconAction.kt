/*
 * Wraps an icon in an IconButton whose tappable box is Sizes.touch while the drawn glyph is
 * Sizes.iconL.
 */
package com.dralevan.app.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Sizes

/** An icon-only button with a spoken description and a full touch target. */
@Composable
fun IconAction(icon: ImageVector, contentDescription: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    IconButton(onClick = onClick, modifier = modifier.size(Sizes.touch)) {
        // The caller's description is what screen readers speak, and the tint is fixed, so callers
        // cannot recolour the icon.
        Icon(icon, contentDescription, Modifier.size(Sizes.iconL), tint = Sb.TextoSuave)
    }
}
