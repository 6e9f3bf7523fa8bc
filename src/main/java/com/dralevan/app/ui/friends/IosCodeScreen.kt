/*
 * Shows a friend's saved Screen Time code with its characters spaced apart, and lets the user
 * generate a replacement. Tapping the button stores a code from IosCodes.newCode in newCode, which
 * opens a confirmation dialog. Only confirming writes it through the friend DAO and updates the
 * shown code; cancelling or dismissing just clears newCode. The saved row and the on-screen code
 * are kept in step only by that confirm path. The screen reads friend.screenTimeCode once, when it
 * is first composed.
 */
package com.dralevan.app.ui.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.dralevan.app.data.IosCodes
import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.Friend
import com.dralevan.app.ui.components.BackButton
import com.dralevan.app.ui.components.OutlineButton
import com.dralevan.app.ui.components.SbCard
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Space
import com.dralevan.app.ui.theme.TextStyles
import kotlinx.coroutines.launch

@Composable
fun IosCodeScreen(friend: Friend, onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one database handle across recompositions, so get is not called again on each
    // one.
    val db = remember { AppDatabase.get(context) }
    val scope = rememberCoroutineScope()
    // A null saved code shows as empty text. The value is seeded only once, so a later friend
    // argument with a different code does not reset it.
    var code by remember { mutableStateOf(friend.screenTimeCode ?: "") }
    // A non-null value is a generated code awaiting confirmation and keeps the dialog open; null
    // means no dialog is shown.
    var newCode by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Space.xl).padding(top = Space.xs, bottom = Space.xl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) { BackButton(onBack) }

        Spacer(Modifier.height(Space.xxl))

        Text("Código de Tiempo de uso de", color = Sb.TextoSuave, style = MaterialTheme.typography.bodyMedium)
        Text(friend.name, style = MaterialTheme.typography.headlineLarge)

        Spacer(Modifier.height(Space.xl))
        // Characters are joined with spaces, so "1234" shows as "1 2 3 4". The same string goes
        // into contentDescription, so screen readers read the digits one at a time.
        Text(
            code.toCharArray().joinToString(" "),
            style = TextStyles.keyLarge,
            color = Sb.Llave,
            modifier = Modifier.semantics { contentDescription = "Código: " + code.toCharArray().joinToString(" ") },
        )

        Spacer(Modifier.height(Space.xl))

        SbCard {
            Text("Con el temporizador en verde o naranja puede cambiar el código solo (siempre gana el más largo).")
            Spacer(Modifier.height(Space.s))
            Text("Si está en rojo, cámbielo usted: Ajustes → Tiempo de uso → Cambiar código.")
        }

        Spacer(Modifier.height(Space.l))

        // Each tap draws a fresh code and replaces any code still pending.
        OutlineButton("Cambiar el código", { newCode = IosCodes.newCode() })
    }

    // Copying newCode into a local val lets the smart cast to String hold inside the dialog
    // lambdas.
    val pending = newCode
    if (pending != null) {
        AlertDialog(
            onDismissRequest = { newCode = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The write finishes before code and newCode change, so the dialog stays
                        // open until the database call returns.
                        db.friendDao().setScreenTimeCode(friend.id, pending)
                        code = pending
                        newCode = null
                    }
                }) { Text("Ya lo cambié en su iPhone") }
            },
            dismissButton = { TextButton(onClick = { newCode = null }) { Text("Cancelar") } },
            title = { Text("Código nuevo: ${pending.toCharArray().joinToString(" ")}") },
            text = {
                Text(
                    "Ponlo en su iPhone: Ajustes, Tiempo de uso, Cambiar código de Tiempo de uso. " +
                        "Te pedirá el de ahora ($code). Hasta que lo cambies, sigue valiendo el de ahora.",
                    color = Sb.TextoSuave,
                )
            },
        )
    }
}
