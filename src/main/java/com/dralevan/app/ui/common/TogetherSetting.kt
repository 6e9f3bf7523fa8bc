package com.dralevan.app.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.dralevan.app.data.cloud.Together
import com.dralevan.app.ui.components.SbCard
import com.dralevan.app.ui.components.SbSwitch
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Space
import kotlinx.coroutines.launch

/**
 * Tarjeta de Ajustes para activar o desactivar el "ranking con tus amigos".
 *
 * Encenderla llama a [Together.enable]; apagarla llama a [Together.disable].
 * Si la operación falla se muestra un aviso y el switch vuelve al estado real.
 */
@Composable
fun TogetherSettingCard() {
    val context = LocalContext.current
    // This scope is tied to the card's composition, so leaving the screen cancels a pending call.
    val scope = rememberCoroutineScope()
    // Estado inicial leído de Together; el switch lo cambia al instante mientras
    // la operación está en curso.
    val enabled = remember { mutableStateOf(Together.isEnabled(context)) }
    // Set while an enable or disable call is running. Taps during that time are ignored, so two
    // calls never overlap.
    val busy = remember { mutableStateOf(false) }
    // Cleared when each attempt starts and then set from its result, so the warning only ever
    // reflects the latest try.
    val failed = remember { mutableStateOf(false) }

    SbCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Ranking con tus amigos", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(Space.xxs))
                Text(
                    if (enabled.value) {
                        "Tus minutos en las apps con límite los ve solo la gente con la que tienes pacto. Al apagarlo se borran del servidor."
                    } else {
                        "Apagado. Tus minutos no salen del móvil."
                    },
                    color = Sb.TextoSuave,
                    style = MaterialTheme.typography.bodySmall
                )
                if (failed.value) {
                    Text(
                        "No se ha podido conectar. Vuelve a probar.",
                        color = Sb.Llave,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            Spacer(Modifier.width(Space.s))
            SbSwitch(
                checked = enabled.value,
                onCheckedChange = { on ->
                    if (busy.value) return@SbSwitch
                    busy.value = true
                    failed.value = false
                    enabled.value = on  // optimista: se ve el cambio al instante
                    scope.launch {
                        // runCatching catches anything enable or disable throws, so busy is always
                        // released and the switch is re-read from Together even when the call
                        // fails.
                        val result = runCatching {
                            // The new switch value picks the call: true enables, false disables.
                            if (on) Together.enable(context) else Together.disable(context)
                        }
                        busy.value = false
                        failed.value = result.isFailure
                        // Vuelve al valor real tras la operación
                        enabled.value = Together.isEnabled(context)
                    }
                }
            )
        }
    }
}
