/*
 * Decodes an invitation text into a pairing payload and lets the user accept it, showing one of
 * several views depending on the outcome. The payload is decoded once per text, and a failed
 * decode shows an error view that tells a legacy invitation apart from a broken one. Otherwise the
 * local `result` state picks the view. While it is null, the proposal is shown with its steps and
 * an accept button. Pressing that button runs `Pairing.accept` in a coroutine and stores what it
 * returns. The view then becomes an error, a prompt to send a reply, or a confirmation.
 */
package com.dralevan.app.ui.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.dralevan.app.data.Pairing
import com.dralevan.app.data.crypto.PairingPayload
import com.dralevan.app.ui.common.Invite
import com.dralevan.app.ui.components.Avatar
import com.dralevan.app.ui.components.BackButton
import com.dralevan.app.ui.components.PrimaryButton
import com.dralevan.app.ui.components.QuietButton
import com.dralevan.app.ui.components.SbCard
import com.dralevan.app.ui.components.StepLine
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Sizes
import com.dralevan.app.ui.theme.Space
import kotlinx.coroutines.launch

/**
 * Pantalla para aceptar (o cerrar) un pacto recibido en una invitación.
 *
 * Muestra quien propone y describe, sin tecnicismos, que va a pasar al aceptar.
 */
@Composable
fun AcceptPactScreen(text: String, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on `text`, so decoding runs again only when a different invitation arrives; a null
    // result means the text could not be read as a payload.
    val payload = remember(text) { PairingPayload.decode(text) }
    // Stays null until `Pairing.accept` returns, and the `when` below reads it to pick the view,
    // so setting it is what moves the screen forward.
    var result by remember { mutableStateOf<Pairing.Result?>(null) }
    // True while the accept coroutine runs; it disables the accept button so a second tap cannot
    // start another `Pairing.accept` call.
    var working by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Space.screen)
            .padding(top = Space.xs, bottom = Space.xl),
        verticalArrangement = Arrangement.spacedBy(Space.m),
    ) {
        BackButton(onDone)

        if (payload == null) {
            Text("Esta invitación no vale", style = MaterialTheme.typography.headlineLarge)
            // `isLegacy` only picks the explanation. Both cases end the same way, with a button
            // that calls `onDone`.
            val detalle = if (PairingPayload.isLegacy(text)) {
                "Es de una versión antigua de DraleVan. Pide que actualicen la app y te la vuelvan a mandar."
            } else {
                "El enlace está incompleto o no es de DraleVan. Pide que te lo vuelvan a mandar."
            }
            Text(detalle, style = MaterialTheme.typography.bodyMedium, color = Sb.TextoSuave)
            PrimaryButton("Volver", onClick = onDone)
            // Leaves the Column lambda early so nothing below is composed. After this line,
            // `payload` is known to be non-null.
            return@Column
        }

        // Copied into a local val because `result` is a delegated var. The copy lets the `is`
        // checks below smart-cast `r`.
        val r = result
        when {
            r is Pairing.Result.Failed -> {
                Text("No se ha podido sellar", style = MaterialTheme.typography.headlineLarge)
                Text(r.message, style = MaterialTheme.typography.bodyMedium, color = Sb.TextoSuave)
                PrimaryButton("Volver", onClick = onDone)
            }
            // This branch must come before the plain `Paired` branch; otherwise a pairing that
            // still has a reply to send would show as finished.
            r is Pairing.Result.Paired && r.reply != null -> {
                // Emparejado, pero falta mandarle la respuesta.
                Text("Último paso", style = MaterialTheme.typography.headlineLarge)
                Text(
                    "Ya tienes la llave de ${r.name}. Mándale tu respuesta para que el pacto " +
                        "vaya en los dos sentidos.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = Sb.TextoSuave,
                )
                // Sharing the reply does not leave the screen. The user closes it with the button
                // below once the reply has been sent.
                PrimaryButton(
                    text = "Mandar respuesta a ${r.name}",
                    onClick = { Invite.sharePact(context, r.reply) },
                )
                QuietButton("Ya se la he mandado", onDone)
            }
            r is Pairing.Result.Paired -> {
                Text("Pacto sellado", style = MaterialTheme.typography.headlineLarge)
                // Only the exact value "ios" picks the iPhone wording; any other platform value,
                // including null, gets the general two-way message.
                val siguiente = when {
                    payload.platform == "ios" ->
                        "${r.name} ya guarda en su iPhone la llave que te desbloquea, y valdrá " +
                            "dentro de 24 h. Ahora ponle tú el código de Tiempo de uso: lo " +
                            "tienes en Juntos."
                    else -> "${r.name} y tú ya tenéis la llave del otro. Su llave empezará a " +
                        "valer dentro de 24 h."
                }
                Text(siguiente, style = MaterialTheme.typography.bodyMedium, color = Sb.TextoSuave)
                PrimaryButton("Listo", onClick = onDone)
            }
            else -> {
                Avatar(payload.name, size = Sizes.medal)
                // A null `replyTo` means this is a new proposal. A non-null one means the other
                // person is answering a pact this user sent.
                Text(
                    if (payload.replyTo == null) {
                        "${payload.name} quiere sellar un pacto contigo"
                    } else {
                        "${payload.name} ha aceptado tu pacto"
                    },
                    style = MaterialTheme.typography.headlineLarge,
                )

                SbCard {
                    StepLine(
                        title = "Guardas su llave",
                        body = "Si se pasa del límite, tú decides si le das más tiempo.",
                        icon = Icons.Default.Key,
                        color = Sb.Linea,
                    )
                    StepLine(
                        title = if (payload.platform == "ios") {
                            "Y tú le pones su código"
                        } else {
                            "Y tú le das la tuya"
                        },
                        body = when {
                            // The iOS case is checked first, so for iOS payloads the text ignores
                            // `replyTo` entirely.
                            payload.platform == "ios" ->
                                "Tiene iPhone: tú le pones el código de Tiempo de uso y se lo das cuando le toque."
                            payload.replyTo == null ->
                                "Al aceptar, tu app te da una respuesta para mandarle."
                            else -> "Con esto el pacto queda cerrado."
                        },
                        icon = Icons.Default.Send,
                        color = Sb.Linea,
                    )
                    StepLine(
                        title = "Empieza en 24 h",
                        body = if (payload.platform == "ios") {
                            "Los pactos con iPhone tardan un día en poder darte llaves."
                        } else {
                            "Los pactos a distancia tardan un día en poder dar llaves."
                        },
                        icon = Icons.Default.Schedule,
                        color = Sb.Linea,
                    )
                }

                Spacer(Modifier.height(Space.xs))
                PrimaryButton(
                    text = if (payload.replyTo == null) "Sellar el pacto" else "Cerrar el pacto",
                    onClick = {
                        working = true
                        scope.launch {
                            // Assigning the result triggers a recomposition into the Failed or
                            // Paired branch above, and the proposal view disappears.
                            result = Pairing.accept(context, payload, true)
                            working = false
                        }
                    },
                    enabled = !working,
                )
                // Leaves without calling `Pairing.accept`, so nothing is stored for this
                // invitation.
                QuietButton("Ahora no", onDone)
            }
        }
    }
}
