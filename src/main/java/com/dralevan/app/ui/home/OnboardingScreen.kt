/*
 * Runs a first-run flow of five screens, kept in one remembered step counter, and shows one
 * private step composable for each value. Each step's callbacks move the counter forward. On first
 * composition a launched effect reads the stored setup flag: if it is set, control goes back
 * through onFinished(false) and nothing is drawn; otherwise the saved own name is loaded and the
 * flow appears. The typed name lives here in the parent, not in the name step, so moving between
 * steps keeps it. The last step sends both of its choices into finish, which saves the name and
 * setup flag, counts a stats event, starts the usage monitor and then calls onFinished.
 */
package com.dralevan.app.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.dralevan.app.data.Prefs
import com.dralevan.app.data.Stats
import com.dralevan.app.data.cloud.Together
import com.dralevan.app.services.UsageMonitorService
import com.dralevan.app.ui.common.Invite
import com.dralevan.app.ui.common.PermissionCards
import com.dralevan.app.ui.common.rememberPermissionState
import com.dralevan.app.ui.common.StatsConsentCard
import com.dralevan.app.ui.components.LogoTile
import com.dralevan.app.ui.components.OutlineButton
import com.dralevan.app.ui.components.PrimaryButton
import com.dralevan.app.ui.components.QuietButton
import com.dralevan.app.ui.components.SbTextField
import com.dralevan.app.ui.components.StepLine
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Sizes
import com.dralevan.app.ui.theme.Space
import kotlinx.coroutines.launch

/** Onboarding de primera apertura: bienvenida, nombre, permisos, ranking y
 *  primer pacto. Si el setup ya está hecho, termina enseguida.
 *  [onFinished] recibe pairNow. */
@Composable
fun OnboardingScreen(onFinished: (pairNow: Boolean) -> Unit) {
    // Shared by the setup check, Prefs, Stats, the monitor service start and Together.turnOn, so
    // every one of those calls uses the same context.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // true mientras se comprueba si el setup ya está hecho; no se pinta nada.
    val checkingSetup = remember { mutableStateOf(true) }
    // Step index: 0 welcome, 1 name, 2 permissions, 3 ranking. Every other value, 4 in practice,
    // falls to the first pact step in the when below.
    val step = remember { mutableIntStateOf(0) }
    // Starts empty and is filled with the stored own name by the launched effect, so an earlier
    // saved name appears already typed in step 1.
    val name = remember { mutableStateOf("") }
    // Set by the first finishing tap, so a second tap while it still runs starts no second finish.
    val finishing = remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once while this screen stays in composition. In the setup-done
    // branch checkingSetup stays true, so the early return below keeps the screen blank until the
    // caller leaves it.
    LaunchedEffect(Unit) {
        if (Prefs.isSetupDone(context)) onFinished(false) else {
            name.value = Prefs.getOwnName(context)
            checkingSetup.value = false
        }
    }
    // Returning here also skips registering the BackHandler, so the back key is not taken while
    // the check runs.
    if (checkingSetup.value) return

    // Atrás vuelve un paso; en el primero no se intercepta.
    BackHandler(enabled = step.intValue > 0) { step.intValue-- }

    // Writes the setup flag before calling onFinished, so a later start takes the early exit in
    // the launched effect. The finishing flag is never cleared, so for as long as this state
    // lives, only the first of onPair or onLater has any effect.
    fun finish(pairNow: Boolean) {
        if (finishing.value) return
        finishing.value = true
        scope.launch {
            // Trims before saving; for example "  Ana " is stored as "Ana", and a name that is
            // empty after trimming is stored as "Yo".
            Prefs.setOwnName(context, name.value.trim().ifEmpty { "Yo" })
            Prefs.setSetupDone(context)
            Stats.count(context, Stats.Event.ONBOARDING_DONE)
            // The monitor starts before onFinished, so it is already running when the caller moves
            // on, whichever choice was made.
            UsageMonitorService.start(context)
            onFinished(pairNow)
        }
    }

    when (step.intValue) {
        0 -> WelcomeStep(onStart = { step.intValue = 1 })
        1 -> NameStep(name.value, { name.value = it }, onNext = { step.intValue = 2 })
        2 -> PermissionsStep(onDone = { step.intValue = 3 })
        // Both choices lead to step 4. Only onEnable calls Together.turnOn, and it does so
        // synchronously before the step changes.
        3 -> RankingStep(
            onEnable = {
                Together.turnOn(context)
                step.intValue = 4
            },
            onSkip = { step.intValue = 4 },
        )
        else -> FirstPactStep(onPair = { finish(true) }, onLater = { finish(false) })
    }
}

/**
 * Static intro screen. Its only output is onStart, which the parent turns into step 1.
 */
@Composable
private fun WelcomeStep(onStart: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = Space.xl).padding(top = Space.huge, bottom = Space.xl),
    ) {
        LogoTile(Sizes.logoHero)
        Spacer(Modifier.height(Space.xxxl))
        Text(
            buildAnnotatedString {
                append("Tu amigo tiene la ")
                withStyle(SpanStyle(color = Sb.Llave)) { append("llave") }
                append(".")
            },
            style = MaterialTheme.typography.displayLarge,
        )
        Spacer(Modifier.height(Space.l))
        Text(
            "Ponle límite a TikTok, Instagram o lo que te robe horas. Cuando te pases, solo tu amigo puede darte más tiempo.",
            color = Sb.TextoSuave,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(Space.xxxl))
        StepLine("Dinos cómo te llamas", number = 1)
        StepLine("Da dos permisos (te explicamos por qué)", number = 2)
        StepLine("Sella tu primer pacto con un amigo", number = 3)
        // The weighted spacer takes all the height left over, which pushes the button and the
        // privacy row to the bottom of the screen.
        Spacer(Modifier.weight(1f))
        PrimaryButton("Empezar", onClick = onStart)
        // Nota de privacidad al pie, con candado.
        Row(
            Modifier.fillMaxWidth().padding(top = Space.m),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Default.Lock,
                contentDescription = null,
                modifier = Modifier.size(Sizes.iconS),
                tint = Sb.TextoSuave,
            )
            Spacer(Modifier.width(Space.xs))
            Text(
                "Sin cuenta ni correo. Tus minutos no salen del móvil salvo que actives el ranking con tus amigos.",
                color = Sb.TextoSuave,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Stateless field: the value comes from the parent and every accepted edit goes back through
 * onName.
 */
@Composable
private fun NameStep(name: String, onName: (String) -> Unit, onNext: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = Space.xl).padding(top = Space.huge, bottom = Space.xl),
    ) {
        Text("¿Cómo te llamas?", style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(Space.xs))
        Text(
            "Es el nombre que verá tu amigo cuando le toque darte la llave.",
            color = Sb.TextoSuave,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(Space.xxl))
        // An edit that would go past 24 characters is dropped as a whole, not cut. Pasting 30
        // characters into "Ana" leaves "Ana".
        SbTextField(value = name, onValueChange = { if (it.length <= 24) onName(it) }, label = "Tu nombre")
        Spacer(Modifier.weight(1f))
        // A name made only of spaces keeps the button disabled, so step 2 is reached only with at
        // least one visible character.
        PrimaryButton("Siguiente", onClick = onNext, enabled = name.isNotBlank())
    }
}

@Composable
private fun PermissionsStep(onDone: () -> Unit) {
    // The permission cards show and change this state, and its requiredOk value decides whether
    // the button below is enabled.
    val state = rememberPermissionState()
    // Unlike the other steps, this column scrolls, so the cards, the consent card and the button
    // can still be reached when they are taller than the screen.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = Space.xl).padding(top = Space.huge, bottom = Space.xl),
    ) {
        Text("Dos permisos", style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(Space.xs))
        Text(
            "Sin ellos DraleVan no puede saber cuánto llevas ni pararte. " +
                "Tus minutos no salen del móvil salvo que actives el ranking con tus amigos.",
            color = Sb.TextoSuave,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(Space.xl))
        PermissionCards(state)
        Spacer(Modifier.height(Space.s))
        StatsConsentCard(onByDefault = true)
        Spacer(Modifier.height(Space.xxl))
        PrimaryButton("Siguiente", onClick = onDone, enabled = state.requiredOk)
    }
}

/**
 * Only reports the user's choice. Turning the ranking on happens in the parent's onEnable
 * callback.
 */
@Composable
private fun RankingStep(onEnable: () -> Unit, onSkip: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = Space.xl).padding(top = Space.huge, bottom = Space.xl),
    ) {
        Text("Ranking con tus amigos", style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(Space.s))
        Text(
            "Mira quién usa menos el móvil cada semana, cuánto tiempo habéis " +
                "recuperado juntos y cómo vais en vuestros retos.",
            color = Sb.TextoSuave,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(Space.m))
        Text(
            "Para verlo, tus minutos en las apps con límite se guardan en el " +
                "servidor de DraleVan y solo los ve la gente con la que tienes " +
                "pacto. Sin correo ni cuenta. Si lo apagas en Ajustes, se borra todo.",
            color = Sb.TextoSuave,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.weight(1f))
        PrimaryButton("Activar el ranking", onClick = onEnable)
        Spacer(Modifier.height(Space.xs))
        QuietButton("Ahora no", onClick = onSkip, modifier = Modifier.align(Alignment.CenterHorizontally))
    }
}

/**
 * Both main buttons go back to the parent's finish, with pairNow set to true or false.
 */
@Composable
private fun FirstPactStep(onPair: () -> Unit, onLater: () -> Unit) {
    val context = LocalContext.current
    Column(
        Modifier.fillMaxSize().padding(horizontal = Space.xl).padding(top = Space.huge, bottom = Space.xl),
    ) {
        Text("Ahora, tu primer pacto", style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(Space.s))
        Text(
            "Queda con alguien de confianza que también tenga DraleVan. Os escaneáis el QR y cada uno guarda la llave del otro.",
            color = Sb.TextoSuave,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.weight(1f))
        PrimaryButton("Sellar el pacto ahora", onClick = onPair)
        Spacer(Modifier.height(Space.xs))
        // Sharing an invite does not change the step or call finish, so the user stays on this
        // screen afterwards.
        OutlineButton("Invitar a un amigo", onClick = { Invite.share(context) })
        Spacer(Modifier.height(Space.xs))
        QuietButton("Lo haré luego", onClick = onLater, modifier = Modifier.align(Alignment.CenterHorizontally))
    }
}
