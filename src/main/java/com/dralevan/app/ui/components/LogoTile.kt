/*
 * Draws the logo at any [size]. The corner radius and the icon size are both that size times the
 * ratios in Shapes, so the tile keeps its proportions as it scales.
 */
package com.dralevan.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Shapes

/** The app's logo: a key on an amber rounded square, with the Shapes logo ratios. */
@Composable
fun LogoTile(size: Dp) {
    Box(
        Modifier.size(size).background(Sb.Llave, RoundedCornerShape(size * Shapes.logoCornerRatio)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon carries the app name as its content description, so screen readers announce the
        // tile as the logo.
        Icon(Icons.Default.Key, contentDescription = "DraleVan", Modifier.size(size * Shapes.logoInnerRatio), tint = Sb.Tinta)
    }
}
