/*
 * Builds a six-cell numeric entry on one BasicTextField. The field holds the real text and its
 * decorationBox paints the cells from [value], so the caller must store the filtered string it
 * receives, or the cells will not change.
 */
package com.dralevan.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.KeyboardType
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Shapes
import com.dralevan.app.ui.theme.Sizes
import com.dralevan.app.ui.theme.Space
import com.dralevan.app.ui.theme.Strokes
import com.dralevan.app.ui.theme.TextStyles

/**
 * Six digit cells for a friend's key. Only digits are kept, at most six; [masked] shows a dot
 * for each typed digit. The next cell to fill has an amber border.
 */
@Composable
fun CodeInput(
    value: String,
    onValueChange: (String) -> Unit,
    autoFocus: Boolean = false,
    masked: Boolean = true,
) {
    val focus = remember { FocusRequester() }
    // LaunchedEffect keyed on Unit runs once while the field stays in composition, so focus is
    // requested on first display and not on later recompositions. It runs after the composition
    // that attaches [focus] through the modifier below.
    if (autoFocus) LaunchedEffect(Unit) { focus.requestFocus() }
    // Typed or pasted text is reduced to digits and cut to six before the caller sees it, e.g.
    // "12-34 567" becomes "123456".
    BasicTextField(
        value = value,
        onValueChange = { onValueChange(it.filter(Char::isDigit).take(6)) },
        modifier = Modifier.fillMaxWidth().focusRequester(focus),
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        decorationBox = {
            Row(horizontalArrangement = Arrangement.spacedBy(Space.xs)) {
                // Cell i shows the i-th character of [value]. The highlighted cell is the one
                // whose index equals value.length, so with three digits typed the fourth cell
                // (index 3) glows, and with all six in, none does.
                repeat(6) { i ->
                    Box(
                        Modifier.weight(1f).height(Sizes.codeBox)
                            .background(Sb.Tinta, Shapes.field)
                            .border(BorderStroke(Strokes.bold, if (i == value.length) Sb.Llave else Sb.Borde), Shapes.field),
                        contentAlignment = Alignment.Center,
                    ) {
                        val digit = value.getOrNull(i)?.toString() ?: ""
                        Text(if (masked && digit.isNotEmpty()) "•" else digit, style = TextStyles.keyDigit, color = Sb.Niebla)
                    }
                }
            }
        },
    )
}
