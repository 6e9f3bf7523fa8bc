package com.dralevan.app.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import com.dralevan.app.data.AppIcons
import com.dralevan.app.data.StrictMode
import com.dralevan.app.data.rememberIsPro
import com.dralevan.app.ui.common.FriendCodeDialog
import com.dralevan.app.ui.common.LicenseDialog
import com.dralevan.app.ui.components.SelectableCard
import com.dralevan.app.ui.components.SbSwitch
import com.dralevan.app.ui.pro.ProFeature
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Shapes
import com.dralevan.app.ui.theme.Sizes
import com.dralevan.app.ui.theme.Space

private const val PRIVACY_URL = "https://www.privacy-host.example/dralevan/privacidad"

/**
 * Ajustes: varios bloques agrupados.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit, onOpenPro: (ProFeature) -> Unit) {
    val context = LocalContext.current
    val isPro = rememberIsPro()
    // Diálogo de licencia Pro.
    val showLicense = remember { mutableStateOf(false) }
    // Estado actual del modo estricto.
    val strictActive = remember { mutableStateOf(StrictMode.isActive(context)) }
    // Quitar el modo estricto afloja tu pacto, así que pide la llave de un amigo.
    // Sin código no se apaga.
    val askKeyForStrict = remember { mutableStateOf(false) }
    // Icono de la app elegido.
    val icon = remember { mutableStateOf(AppIcons.chosen(context)) }
    // The result code is ignored; strict mode is re-read from StrictMode after returning, so the
    // switch shows the real state even if the user backed out.
    val enableStrict = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { strictActive.value = StrictMode.isActive(context) }

    // Todo en una sola columna con scroll.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = Space.screen, vertical = Space.xs),
        verticalArrangement = Arrangement.spacedBy(Space.s),
    ) {
        item { SettingsHeader(onBack) }

        item {
            Label("Asistido")
        }
        item {
            ProSection(context, isPro, onOpenPro, showLicense)
        }

        item {
            // Gets both paths: the enableStrict launcher and the askKeyForStrict flag that raises
            // the friend-code dialog below.
            StrictModeRow(isPro, strictActive, enableStrict, context, onOpenPro, askKeyForStrict)
        }

        item {
            IconRow(isPro, context, icon, onOpenPro)
        }

        item {
            RankingAndStatsCards()
        }

        item { Label("Privacidad") }
        item {
            TextButton(
                onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_URL))) },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Política de privacidad") }
        }
        item {
            Text("Tus reglas y tus datos son solo tuyos: están cifrados y nunca salen de tu móvil.", color = Sb.TextoSuave)
        }
        item(content = versionItem)
    }
    // Unlocking and dismissing both just close the dialog; this screen changes no other state
    // here.
    if (showLicense.value) LicenseDialog(
        onActivated = { showLicense.value = false },
        onDismiss = { showLicense.value = false },
    )
    if (askKeyForStrict.value) {
        // Strict mode is turned off only in onVerified. Dismissing just closes the dialog and
        // leaves it on. The local flag is cleared after disable(), so the switch never shows off
        // while the stored mode is still on.
        FriendCodeDialog(
            reason = "Quitar el modo estricto afloja tu pacto, así que necesitas la llave de un amigo.",
            onDismiss = { askKeyForStrict.value = false },
            onVerified = {
                askKeyForStrict.value = false
                StrictMode.disable(context)
                strictActive.value = false
            },
        )
    }
}

/** El color con el que se pinta el fondo del icono en los ajustes, según el alias. */
private fun iconBackground(alias: String): Color = when (alias) {
    "LauncherNoche" -> Sb.Tinta
    "LauncherMenta" -> Sb.Pacto
    else            -> Sb.Llave
}

/** Una opción de icono seleccionable: el logo sobre su fondo y su nombre debajo. */
@Composable
internal fun IconChoice(option: AppIcons.Icon, selected: Boolean, modifier: Modifier,
    onSelect: () -> Unit) {
    SelectableCard(selected = selected, onClick = onSelect, modifier = modifier) {
        // Clip comes before background, so the colour is painted inside the pill shape rather than
        // as a square behind it.
        Box(
            Modifier
                .align(Alignment.CenterHorizontally)
                .size(Sizes.button)
                .clip(Shapes.pill)
                .background(iconBackground(option.alias)),
            contentAlignment = Alignment.TopStart
        ) {
            // Null content description because the option name is shown as text just below. The
            // logo fills the clipped box.
            Image(
                painterResource(option.foreground), null,
                Modifier.fillMaxSize()
            )
        }
        Spacer(Modifier.height(Space.xs))
        // Kept to one line so cards in a row stay the same height.
        Text(
            option.name, Modifier.fillMaxWidth(),
            color = if (selected) Sb.Llave else Sb.Niebla,
            textAlign = TextAlign.Center,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/** Una fila con título + interruptor. */
@Composable
internal fun ToggleRow(
    title: String,
    checked: Boolean,
    enabled: Boolean = true,
    subtitle: String? = null,
    onChange: (Boolean) -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the texts all remaining width, so the switch stays at the right edge
        // and long titles wrap instead of pushing it out.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            // With no subtitle, the row is just the title and switch.
            if (subtitle != null) {
                Text(subtitle, color = Sb.TextoSuave, style = MaterialTheme.typography.bodySmall)
            }
        }
        Spacer(Modifier.width(Space.s))
        SbSwitch(checked, onChange, enabled)
    }
}

/** The back button and the screen title. */
@Composable
internal fun LazyItemScope.SettingsHeader(onBack: () -> Unit) {
    Column {
        with(SettingsBackItem(onBack)) { this@SettingsHeader.invoke() }
        settingsTitleItem(this@SettingsHeader)
    }
}

/** The heading of a group of settings. */
@Composable
internal fun Label(text: String) =
    Text(text, color = Sb.TextoSuave, style = MaterialTheme.typography.labelMedium)

/** The Pro card. */
@Composable
internal fun LazyItemScope.ProSection(
    context: Context,
    isPro: Boolean,
    onOpenPro: (ProFeature) -> Unit,
    showLicense: MutableState<Boolean>,
) = with(SettingsProItem(context, isPro, onOpenPro, showLicense)) { this@ProSection.invoke() }

/** The strict-mode switch; SettingsStrictModeCallback decides what a change asks for. */
@Composable
internal fun StrictModeRow(
    isPro: Boolean,
    strictActive: MutableState<Boolean>,
    enableStrict: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    onOpenPro: (ProFeature) -> Unit,
    askKeyForStrict: MutableState<Boolean>,
) = ToggleRow(
    title = "Modo estricto",
    checked = strictActive.value,
    subtitle = ProFeature.STRICT.body,
    onChange = SettingsStrictModeCallback(isPro, enableStrict, context, onOpenPro, askKeyForStrict),
)

/** The icon choice: without Pro it opens the Pro page; with Pro the choice waits for leaving the app. */
@Composable
internal fun IconRow(
    isPro: Boolean,
    context: Context,
    icon: MutableState<String>,
    onOpenPro: (ProFeature) -> Unit,
) {
    Column {
        Text("Icono de la app", style = MaterialTheme.typography.titleMedium)
        Text("Cambia al salir de DraleVan.", color = Sb.TextoSuave, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(Space.xs))
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
            AppIcons.all.forEach { option ->
                IconChoice(option, icon.value == option.alias, Modifier.weight(1f)) {
                    if (!isPro) onOpenPro(ProFeature.ICONS) else {
                        AppIcons.choose(context, option.alias)
                        icon.value = option.alias
                    }
                }
            }
        }
    }
}

/** The fixed cards of the screen: the ranking switch and the stats consent. */
@Composable
internal fun LazyItemScope.RankingAndStatsCards() {
    Column(verticalArrangement = Arrangement.spacedBy(Space.s)) {
        togetherSettingItem(this@RankingAndStatsCards)
        statsConsentItem(this@RankingAndStatsCards)
    }
}
