/*
 * Two Compose dialogs for the Pro features. One takes a license code and passes it to
 * Pro.activate, calling onActivated only when that returns true. The other collects a start and an
 * end time of day as minutes from midnight, in two steps that share one confirm button and one
 * TimeInput. Neither dialog closes itself on success: the caller decides through its callbacks.
 */
package com.dralevan.app.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.dralevan.app.data.Pro
import com.dralevan.app.ui.components.ChipButton
import com.dralevan.app.ui.components.SbTextField
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Space

/**
 * Diálogos compartidos de Pro: entrada de licencia y programación de horario.
 */

@Composable
fun LicenseDialog(onDismiss: () -> Unit, onActivated: () -> Unit) {
    val context = LocalContext.current
    var token by remember { mutableStateOf("") }
    // Null hides the message under the field; it is set only after a failed activation.
    var error by remember { mutableStateOf<String?>(null) }
    // Activar stays disabled while the code is blank or only whitespace. A failed activation shows
    // the message and keeps the dialog open.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    if (Pro.activate(context, token)) onActivated()
                    else error = "Ese código no es válido. Cópialo entero, sin espacios al principio ni al final."
                },
                enabled = token.isNotBlank(),
            ) { Text("Activar") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Cancelar") } },
        title = { Text("Activar DraleVan Pro") },
        text = {
            Column {
                Text("Pega el código de licencia que te dimos al comprar.", color = Sb.TextoSuave)
                Spacer(Modifier.height(Space.m))
                // Each edit clears the error, so an old message disappears as soon as the user
                // retypes the code.
                SbTextField(token, { token = it; error = null }, "Código de licencia")
                error?.let {
                    Spacer(Modifier.height(Space.xs))
                    Text(it, color = Sb.Aviso, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}

/**
 * Programación de un horario durante el que la app se bloquea sola.
 * Recoge SOLO las horas y las entrega a [onConfirm].
 *
 * [initialStart]/[initialEnd] en minutos desde medianoche; [onRemove] = null
 * esconde "Quitar horario".
 */
@Composable
fun ScheduleDialog(
    appName: String,
    initialStart: Int,
    initialEnd: Int,
    onDismiss: () -> Unit,
    onConfirm: (start: Int, end: Int) -> Unit,
    onRemove: (() -> Unit)? = null,
) {
    // The same button reads Siguiente and then Guardar. There is no way back to step 0 except
    // cancelling.
    var step by remember { mutableIntStateOf(0) } // 0 = elegir inicio, 1 = elegir fin
    // This is set from startState when leaving step 0. Until then it holds initialStart.
    var start by remember { mutableIntStateOf(initialStart) }
    // The picker states are remembered without keys, so later changes to initialStart or
    // initialEnd do not reset them. For example, 1350 minutes becomes hour 22, minute 30.
    val startState = rememberTimePickerState(initialStart / 60, initialStart % 60, is24Hour = true)
    val endState = rememberTimePickerState(initialEnd / 60, initialEnd % 60, is24Hour = true)
    val colors = TimePickerDefaults.colors(
        timeSelectorSelectedContainerColor = Sb.Llave,
        timeSelectorUnselectedContainerColor = Sb.Superficie,
        timeSelectorSelectedContentColor = Sb.Tinta,
        timeSelectorUnselectedContentColor = Sb.Niebla,
    )
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                if (step == 0) {
                    // This converts the picked time back to minutes, so 07:15 becomes 7 * 60 + 15
                    // = 435.
                    start = startState.hour * 60 + startState.minute
                    step = 1
                } else {
                    // The pair is passed as picked, so end may be smaller than start, as in 1320
                    // and 420. The dialog stays open unless onConfirm dismisses it.
                    onConfirm(start, endState.hour * 60 + endState.minute)
                }
            }) { Text(if (step == 0) "Siguiente" else "Guardar") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Cancelar") } },
        title = {
            Text(if (step == 0) "$appName cerrada desde…" else "…hasta")
        },
        text = {
            Column {
                Text(
                    "Durante ese horario $appName se bloquea aunque te quede tiempo. " +
                        "Ampliarlo es libre; acortarlo o quitarlo pide la llave de un amigo.",
                    color = Sb.TextoSuave,
                )
                Spacer(Modifier.height(Space.m))
                // A single TimeInput swaps between the two states. Each state keeps its own hour
                // and minute across the switch.
                TimeInput(state = if (step == 0) startState else endState, colors = colors)
                // "Quitar horario" solo en el primer paso y cuando se ha pasado onRemove.
                if (onRemove != null && step == 0) {
                    Row(verticalAlignment = Alignment.Top) {
                        // onRemove runs directly from the chip, with no confirmation step in this
                        // dialog.
                        ChipButton("Quitar horario", onRemove)
                    }
                }
            }
        },
    )
}
