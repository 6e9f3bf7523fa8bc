/*
 * The standard card container: it fills the width, uses the Shapes.card outline and pads its
 * content by Space.l in a column.
 */
package com.dralevan.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Shapes
import com.dralevan.app.ui.theme.Space

/** The app's card: a full-width rounded surface whose content stacks in a column. */
@Composable
fun SbCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // contentColor makes Sb.Niebla the default colour for text and icons inside, so children that
    // pass no colour pick it up.
    Surface(modifier = modifier.fillMaxWidth(), shape = Shapes.card, color = Sb.Superficie, contentColor = Sb.Niebla) {
        Column(Modifier.padding(Space.l), content = content)
    }
}
