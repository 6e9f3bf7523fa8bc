/*
 * A tappable card for picking one option out of several. The caller decides which card is selected
 * and changes that choice in onClick, and the card redraws its border from the flag.
 */
package com.dralevan.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Shapes
import com.dralevan.app.ui.theme.Space
import com.dralevan.app.ui.theme.Strokes

/** A card that is one option of a group: a bold amber border when selected. */
@Composable
fun SelectableCard(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Both states have a border, thin grey or bold amber, so selection changes only the stroke
    // width and colour. The selectable Surface overload also exposes the selected state to
    // accessibility.
    Surface(
        selected = selected,
        onClick = onClick,
        modifier = modifier,
        shape = Shapes.card,
        color = Sb.Superficie,
        contentColor = Sb.Niebla,
        border = if (selected) BorderStroke(Strokes.bold, Sb.Llave) else BorderStroke(Strokes.hairline, Sb.Borde),
    ) {
        Column(Modifier.padding(Space.m), content = content)
    }
}
