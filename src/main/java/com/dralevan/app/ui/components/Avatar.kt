/*
 * Draws a round badge that holds a name's initial, with the text scaled to the circle's diameter.
 */
package com.dralevan.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import com.dralevan.app.ui.theme.Bricolage
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Shapes
import com.dralevan.app.ui.theme.Sizes
import com.dralevan.app.ui.theme.TextStyles

/** A filled circle with the name's first letter, sized by TextStyles.avatarRatio. */
@Composable
fun Avatar(name: String, size: Dp = Sizes.avatar, color: Color = Sb.Llave) {
    // The diameter times avatarRatio is converted through the current density, so the letter grows
    // and shrinks with the circle.
    val fontSize = with(LocalDensity.current) { (size * TextStyles.avatarRatio).toSp() }
    Box(Modifier.size(size).clip(Shapes.pill).background(color), contentAlignment = Alignment.Center) {
        // Leading spaces are trimmed first. A blank name gives empty text and a plain circle, and
        // uppercase can turn one letter into two, such as "ß" into "SS".
        Text(name.trim().take(1).uppercase(), color = Sb.Tinta, fontSize = fontSize,
            fontFamily = Bricolage, fontWeight = FontWeight.ExtraBold)
    }
}
