/*
 * Shows a Compose alert dialog with a reason, takes a six-character code and checks it with
 * FriendCodes.redeem in a coroutine. The typed code and the error text live in remembered state.
 * Typing clears the error. A null result shows a message and empties the field, while a non-null
 * result calls onVerified.
 */
package com.dralevan.app.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.dralevan.app.data.FriendCodes
import com.dralevan.app.ui.components.CodeInput
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Space
import kotlinx.coroutines.launch

/** Pide la llave del amigo; si FriendCodes la acepta, llama a onVerified. */
@Composable
fun FriendCodeDialog(
    reason: String,
    onDismiss: () -> Unit,
    onVerified: () -> Unit,
) {
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("La llave del amigo") },
        text = {
            Column {
                Text(reason, color = Sb.TextoSuave)
                Spacer(Modifier.height(Space.m))
                // Any edit clears the error, so an old message never sits beside new input.
                CodeInput(code, onValueChange = { code = it; error = null })
                error?.let {
                    Spacer(Modifier.height(Space.xs))
                    Text(it, color = Sb.Aviso, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = code.length == 6,
                onClick = {
                    scope.launch {
                        // Any non-null result counts as accepted. The dialog does not hide itself,
                        // so the caller must remove it, for example in onVerified or onDismiss.
                        val ok = FriendCodes.redeem(context, code)
                        if (ok != null) onVerified() else {
                            error = "Esa llave no vale. Puede que haya caducado: pide la que sale ahora."
                            // An empty code has length 0, which disables Confirmar until six
                            // characters are typed again.
                            code = ""
                        }
                    }
                },
            ) { Text("Confirmar") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Cancelar") } },
    )
}
