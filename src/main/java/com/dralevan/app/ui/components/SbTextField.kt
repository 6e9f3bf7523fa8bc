/*
 * A single-line outlined field with a floating label, in the app's colours. The field is
 * controlled, so the caller keeps [value] and must store what onValueChange passes back.
 */
package com.dralevan.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Shapes

/** A one-line outlined text field with a floating label. */
@Composable
fun SbTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // Amber marks focus on the border, label and cursor, while an unfocused field uses the border
    // and soft text colours. [keyboardType] only picks the soft keyboard and does not filter what
    // is typed.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        shape = Shapes.field,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = Sb.Llave,
            unfocusedBorderColor = Sb.Borde,
            focusedLabelColor = Sb.Llave,
            unfocusedLabelColor = Sb.TextoSuave,
            cursorColor = Sb.Llave,
        ),
    )
}
