/*
 * Draws one selectable pill among a set of options. The caller owns the selected flag and flips it
 * in onClick, and the chip only restyles itself from that flag.
 */
package com.dralevan.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Shapes
import com.dralevan.app.ui.theme.Sizes
import com.dralevan.app.ui.theme.Space
import com.dralevan.app.ui.theme.Strokes

/** One option of a choice: amber fill when selected, outlined otherwise. */
@Composable
fun ChoiceChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // The selectable Surface overload exposes the selected state to accessibility services. Fill,
    // text colour and border all switch on [selected] together, so a selected chip has no outline
    // and an unselected one has no fill.
    Surface(
        selected = selected,
        onClick = onClick,
        modifier = Modifier.height(Sizes.chip),
        shape = Shapes.pill,
        color = if (selected) Sb.Llave else Color.Transparent,
        contentColor = if (selected) Sb.Tinta else Sb.Niebla,
        border = if (selected) null else BorderStroke(Strokes.hairline, Sb.Borde),
    ) {
        Box(Modifier.padding(horizontal = Space.m), contentAlignment = Alignment.Center) {
            Text(text, style = MaterialTheme.typography.labelMedium)
        }
    }
}
