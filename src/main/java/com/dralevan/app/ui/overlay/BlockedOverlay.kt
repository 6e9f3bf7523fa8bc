/*
 * Renders the full-screen block message shown when an app is closed, picking a tamper, schedule or
 * daily-limit explanation and then collecting a six-digit key. The only local state is the entered
 * code. The caller supplies errorMessage, and each change to a non-null error clears the field.
 * The code leaves through onSubmit only at exactly six characters, so the caller checks the key
 * and reports failures by passing errorMessage back in.
 */
package com.dralevan.app.ui.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dralevan.app.ui.components.CodeInput
import com.dralevan.app.ui.components.PrimaryButton
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.DraleVanTheme
import com.dralevan.app.ui.theme.Space

/** Block screen: explains why the app is closed and asks for a friend's six-digit key. */
@Composable
fun BlockedOverlayContent(
    appName: String,
    usedMinutes: Int,
    limitMinutes: Int,
    tamperReason: String?,
    scheduleText: String?,
    friendNames: List<String>,
    errorMessage: String?,
    onSubmit: (String) -> Unit,
) {
    // remember keeps the key across recompositions, but it starts empty whenever the overlay
    // enters composition anew.
    var code by remember { mutableStateOf("") }
    // A new error clears the entered key.
    LaunchedEffect(errorMessage) {
        // The effect restarts only when errorMessage changes value, so the same message passed
        // twice in a row clears the field only once.
        if (errorMessage != null) code = ""
    }

    DraleVanTheme {
        // imePadding together with verticalScroll keeps the key field reachable above the keyboard
        // on short screens.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Sb.Llave)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Space.xl)
                .padding(top = Space.hero, bottom = Space.xxl),
        ) {
            // Precedence is tamper first, then schedule, then the usage limit. With both
            // tamperReason and scheduleText set, the title is the pause title and only the tamper
            // reason appears below.
            val title: String
            val body: String
            when {
                tamperReason != null -> {
                    title = "$appName · pacto en pausa"
                    body = "Algo ha tocado tu pacto."
                }
                scheduleText != null -> {
                    title = "$appName · horario"
                    body = "$appName está cerrada ahora."
                }
                else -> {
                    // Minutes are shown exactly as passed. For example, usedMinutes 45 and
                    // limitMinutes 30 render "· 45 de 30 min" with no clamping.
                    title = "$appName · $usedMinutes de $limitMinutes min"
                    body = "Se acabó $appName por hoy."
                }
            }
            Text(title, style = MaterialTheme.typography.titleMedium, color = Sb.Tinta)
            Spacer(Modifier.height(Space.m))
            Text(body, style = MaterialTheme.typography.displayLarge, color = Sb.Tinta)
            if (tamperReason != null) {
                Spacer(Modifier.height(Space.m))
                Text(tamperReason, style = MaterialTheme.typography.bodyLarge, color = Sb.Tinta)
            } else if (scheduleText != null) {
                Spacer(Modifier.height(Space.m))
                Text("Tu horario la cierra $scheduleText.", style = MaterialTheme.typography.bodyLarge, color = Sb.Tinta)
            }

            Spacer(Modifier.height(Space.huge))
            Text("¿De verdad lo necesitas?", style = MaterialTheme.typography.bodyLarge, color = Sb.Tinta)
            // At most two names are shown, so with three friends the third is left out. An empty
            // list falls back to a generic friend.
            val friendLine = when (friendNames.size) {
                0 -> "Pídele la llave a un amigo"
                1 -> "Pídele la llave a ${friendNames[0]}"
                else -> "Pídele la llave a ${friendNames[0]} o a ${friendNames[1]}"
            }
            Text(friendLine, style = MaterialTheme.typography.headlineMedium, color = Sb.Tinta)

            Spacer(Modifier.height(Space.xl))
            Text("Llave de 6 cifras", style = MaterialTheme.typography.labelMedium, color = Sb.Tinta)
            Spacer(Modifier.height(Space.xs))
            // The field shows the digits unmasked and takes focus on entry, so typing can start at
            // once.
            CodeInput(value = code, onValueChange = { code = it }, autoFocus = true, masked = false)
            if (errorMessage != null) {
                Spacer(Modifier.height(Space.s))
                Text(errorMessage, style = MaterialTheme.typography.bodyMedium, color = Sb.Tinta)
            }
            Spacer(Modifier.height(Space.xl))
            // Both the enabled flag and the click handler require a length of six, so onSubmit
            // never receives a shorter code.
            PrimaryButton(
                text = "Abrir 5 minutos",
                onClick = { if (code.length == 6) onSubmit(code) },
                enabled = code.length == 6,
                containerColor = Sb.Tinta,
                contentColor = Sb.Llave,
            )
        }
    }
}
