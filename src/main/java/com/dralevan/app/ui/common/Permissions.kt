/*
 * Reads which of three permissions the app holds and shows a card for each, plus a shortcut to the
 * app details screen and an optional maker-specific background setting. rememberPermissionState
 * reads the state once, then re-reads it every 800 ms for as long as it stays in the composition.
 * A caller that passes that result to PermissionCards sees the cards update soon after the user
 * changes a permission in Settings and comes back. With onlyMissing set, granted cards drop out
 * and the background card is not shown at all.
 */
package com.dralevan.app.ui.common

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import com.dralevan.app.ui.components.PermissionCard
import com.dralevan.app.ui.theme.Space
import com.dralevan.app.util.PermissionsHelper
import com.dralevan.app.util.UsageStatsHelper

import kotlinx.coroutines.delay

@Composable
fun rememberPermissionState(): PermissionState {
    val context = LocalContext.current
    // The first read happens here, so the first frame already shows real values instead of waiting
    // 800 ms for the loop.
    var state by remember { mutableStateOf(context.readPermissionState()) }

    // El usuario sale a Ajustes a concederlo y vuelve con el botón "atrás":
    // se relee el estado cada 800 ms.
    LaunchedEffect(Unit) {
        // The loop never exits on its own; it ends only when the effect's coroutine is cancelled
        // as this composable leaves the composition. The Unit key means it starts once and is not
        // restarted on recomposition.
        while (true) {
            delay(800)
            // PermissionState is a data class, and mutableStateOf compares values structurally by
            // default, so an unchanged reading does not trigger a recomposition.
            state = context.readPermissionState()
        }
    }
    return state
}

private fun Context.readPermissionState() = PermissionState(
    usage = UsageStatsHelper.hasUsageAccess(this),
    overlay = PermissionsHelper.canDrawOverlays(this),
    battery = PermissionsHelper.isBatteryUnrestricted(this),
)

@Composable
fun PermissionCards(state: PermissionState, onlyMissing: Boolean = false) {
    val context = LocalContext.current
    // Pista extra solo donde puede haber ajustes restringidos.
    val restrictedHint =
        if (PermissionsHelper.mayHaveRestrictedSettings) {
            " ¿Sale gris o dice \"ajuste restringido\"? Toca \"Ficha de la app\", " +
                "luego ⋮ arriba a la derecha y \"Permitir ajustes restringidos\". " +
                "Después vuelve a darle a \"Dar\"."
        } else {
            ""
        }
    Column(verticalArrangement = Arrangement.spacedBy(Space.s)) {
        // Example: with onlyMissing true and usage already granted, this card is skipped.
        if (!onlyMissing || !state.usage) {
            PermissionCard(
                title = "Acceso a datos de uso",
                description = "Para contar los minutos que llevas en cada app.",
                granted = state.usage,
                onOpenSettings = { PermissionsHelper.openUsageAccessSettings(context) },
                extraHint = "Si se abre una lista, busca DraleVan y activa su interruptor." +
                    restrictedHint,
            )
        }

        // Acceso directo a la ficha de la app mientras falte algún permiso imprescindible
        // y pueda haber ajustes restringidos.
        if (!state.requiredOk && PermissionsHelper.mayHaveRestrictedSettings) {
            // granted is always false, so the card always offers its action. The card goes away
            // once usage and overlay are both granted, whatever the battery setting is.
            PermissionCard(
                title = "Ficha de la app",
                description = "Solo si algún permiso sale gris o bloqueado.",
                granted = false,
                onOpenSettings = { PermissionsHelper.openAppDetails(context) },
                actionLabel = "Abrir",
            )
        }

        if (!onlyMissing || !state.overlay) {
            PermissionCard(
                title = "Mostrar encima de otras apps",
                description = "Para enseñarte la pantalla de bloqueo cuando se acabe tu tiempo.",
                granted = state.overlay,
                onOpenSettings = { PermissionsHelper.openOverlaySettings(context) },
                extraHint = "Si se abre una lista, busca DraleVan y activa su interruptor." +
                    restrictedHint,
            )
        }
        if (!onlyMissing || !state.battery) {
            PermissionCard(
                title = "Sin límite de batería (recomendado)",
                description = "Algunos móviles cierran apps en segundo plano. " +
                    "Así DraleVan no se duerme.",
                granted = state.battery,
                onOpenSettings = { PermissionsHelper.openBatteryOptimizationSettings(context) },
            )
        }

        // Ajuste de segundo plano propio del fabricante, si el móvil lo tiene.
        val background = PermissionsHelper.backgroundSetting
        // This setting's state is never read, so the card always shows as not granted and is left
        // out entirely when only missing items are listed.
        if (!onlyMissing && background != null) {
            PermissionCard(
                title = "${background.title} (recomendado)",
                description = "Tu móvil cierra apps en segundo plano. " +
                    "Así DraleVan sigue contando.",
                granted = false,
                onOpenSettings = { PermissionsHelper.openBackgroundSetting(context) },
                actionLabel = "Abrir",
                extraHint = background.help,
            )
        }
    }
}
