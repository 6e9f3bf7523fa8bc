/*
 * Lets the user pair with a friend in one of two ways: in person, by showing their own pairing QR
 * and scanning the friend's, or at a distance, by sharing an invite link or pasting one they
 * received. On entry the screen creates one invite and keeps it in `mine`. The payload half is
 * drawn as the QR and used for sharing, and the invite half completes a scan. Starting a scan
 * swaps the whole screen for ScanView, and the decoded text goes to completePairing in a
 * coroutine. The result lands in pairedName or scanError, which decide the texts and buttons
 * below, while the Android/iPhone chip only changes which link is used and the wording.
 */
package com.dralevan.app.ui.friends

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.dralevan.app.data.Pairing
import com.dralevan.app.data.crypto.PactKeys
import com.dralevan.app.data.crypto.PairingPayload
import com.dralevan.app.data.crypto.QrUtils
import com.dralevan.app.ui.common.Invite
import com.dralevan.app.ui.components.BackButton
import com.dralevan.app.ui.components.ChoiceChip
import com.dralevan.app.ui.components.OutlineButton
import com.dralevan.app.ui.components.PrimaryButton
import com.dralevan.app.ui.components.QuietButton
import com.dralevan.app.ui.components.SbCard
import com.dralevan.app.ui.components.SbTextField
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Shapes
import com.dralevan.app.ui.theme.Sizes
import com.dralevan.app.ui.theme.Space
import kotlinx.coroutines.launch

/**
 * Sellar un pacto con un amigo: en persona escaneando el QR del otro,
 * o a distancia mandando una invitación.
 */
@Composable
fun AddFriendScreen(onDone: () -> Unit, onOpenInvite: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Null until Pairing.newInvite returns. Until then no QR is drawn, the share button does
    // nothing and a scan cannot complete.
    var mine by remember { mutableStateOf<Pair<PactKeys.Invite, PairingPayload>?>(null) }
    var scanning by remember { mutableStateOf(false) }
    var scanError by remember { mutableStateOf<String?>(null) }
    var pairedName by remember { mutableStateOf<String?>(null) }
    var pasted by remember { mutableStateOf("") }
    // ¿El amigo tiene iPhone? Cambia el enlace del QR y los textos.
    var forIphone by remember { mutableStateOf(false) }

    // Keyed on Unit and placed before the scanning branch, so it stays in composition while the
    // scanner is shown. The invite is therefore not recreated when the user comes back from the
    // camera.
    LaunchedEffect(Unit) { mine = Pairing.newInvite(ctx) }

    if (scanning) {
        // scanning is cleared first, so the scanner closes whatever the scanned text turns out to
        // be.
        ScanView(onResult = { text ->
            scanning = false
            val payload = PairingPayload.decode(text)
            val invite = mine?.first
            if (payload != null && invite != null) {
                // The save runs in the screen's coroutine scope. pairedName is set only if
                // completePairing returns without throwing, and any exception becomes the same
                // fixed message.
                scope.launch {
                    runCatching { completePairing(ctx, payload, invite) }
                        .onSuccess { pairedName = payload.name }
                        .onFailure { scanError = "No se pudo guardar al amigo." }
                }
            } else {
                // Reached when the text does not decode or no invite exists yet. Only then is the
                // legacy check made, to tell an outdated QR apart from an unrelated one.
                scanError = if (PairingPayload.isLegacy(text))
                    "Ese QR es de una versión antigua. Pide a tu amigo que actualice DraleVan."
                else "Ese QR no es un pacto de DraleVan."
            }
        }, onBack = { scanning = false })
        // Returning here shows the scanner instead of the form. The remembered state above
        // survives, so the form comes back as it was.
        return
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Space.xl)
            .padding(top = Space.xs, bottom = Space.xl),
        verticalArrangement = Arrangement.spacedBy(Space.m),
    ) {
        BackButton(onDone)

        Column {
            Text("Sellad el pacto", style = MaterialTheme.typography.headlineLarge)
            Spacer(Modifier.height(Space.xs))
            Text(
                if (forIphone) "Tu amigo no tiene que instalar nada: sella el pacto desde una página web " +
                    "y tú le pones el código de Tiempo de uso de su iPhone."
                else "Si estáis juntos, cada uno escanea el QR del otro. Si no, mándale la " +
                    "invitación por WhatsApp o donde habléis.",
                color = Sb.TextoSuave, style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(Space.m))
            Row(
                Modifier.selectableGroup(),
                horizontalArrangement = Arrangement.spacedBy(Space.xs),
            ) {
                // Both chips read and write the single forIphone flag, so exactly one of them is
                // selected at any time.
                ChoiceChip("Tiene Android", selected = !forIphone, onClick = { forIphone = false })
                ChoiceChip("Tiene iPhone", selected = forIphone, onClick = { forIphone = true })
            }
        }

        SbCard {
            Text(
                if (forIphone) "Que escanee tu QR con la cámara" else "Enséñale tu QR",
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(Space.m))
            val payload = mine?.second
            if (payload != null) {
                // Keyed on the payload and the chip, so the bitmap is rebuilt only when the invite
                // arrives or the user switches between Android and iPhone, not on every
                // recomposition.
                val bmp = remember(payload, forIphone) {
                    QrUtils.generate(if (forIphone) payload.iphoneLink() else payload.link())
                }
                Box(
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .size(Sizes.qr)
                        .clip(Shapes.field)
                        .background(Sb.Niebla)
                        .padding(Space.xs)
                ) {
                    Image(
                        bitmap = bmp.asImageBitmap(), contentDescription = "Tu QR del pacto",
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
            Spacer(Modifier.height(Space.m))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Y escanea el suyo", Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium)
                if (pairedName != null) {
                    Text("Hecho", color = Sb.Pacto, style = MaterialTheme.typography.labelMedium)
                }
            }
            // The order of branches matters: a finished pairing wins over the chip. For example,
            // with pairedName set and forIphone true, the first branch is shown, not the third.
            Text(
                when {
                    pairedName != null && forIphone ->
                        "Pacto sellado con ${pairedName}. Ahora ponle el código de Tiempo de uso: " +
                            "lo tienes en Juntos."
                    pairedName != null -> "Ya tienes la llave de ${pairedName}. Comprueba que " +
                        "también ha escaneado tu QR."
                    forIphone -> "Al sellarlo, su iPhone le enseña un QR. Escanéalo para cerrar " +
                        "el pacto."
                    else -> "Así el pacto va en los dos sentidos."
                },
                color = Sb.TextoSuave, style = MaterialTheme.typography.bodySmall,
            )
            // Once a pairing has succeeded the camera button is hidden, so this screen cannot
            // start a second scan.
            if (pairedName == null) {
                Spacer(Modifier.height(Space.m))
                // Clearing scanError here drops an earlier failure message before the new attempt.
                PrimaryButton("Abrir la cámara", onClick = {
                    scanError = null; scanning = true
                })
            }
        }

        SbCard {
            Text("¿No estáis juntos?", style = MaterialTheme.typography.titleMedium)
            Text(
                if (forIphone)
                    "Mándale el enlace. Al abrirlo en su iPhone le saldrá una respuesta " +
                        "para que te la mande a ti. Un pacto con iPhone tarda 24 h en poder " +
                        "darte llaves."
                else
                    "Mándale tu invitación. Al abrirla, su app le dará una respuesta " +
                        "para que te la mande a ti. Un pacto a distancia tarda 24 h en " +
                        "poder dar llaves.",
                color = Sb.TextoSuave, style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(Space.m))
            // Reads mine once into a local so the null check and the call see the same value. A
            // click before the invite exists is ignored.
            OutlineButton("Mandar invitación", onClick = {
                val m = mine
                if (m != null) sendInvite(ctx, m.second, toIphone = forIphone)
            })

            Spacer(Modifier.height(Space.l))
            Text("¿Te ha llegado una invitación o una respuesta?",
                style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(Space.xs))
            SbTextField(pasted, { pasted = it }, "Pega aquí el enlace")
            Spacer(Modifier.height(Space.xs))
            // Only surrounding whitespace is removed. Empty text is passed to onOpenInvite as is.
            QuietButton("Abrir", onClick = {
                onOpenInvite(pasted.trim())
            }, color = Sb.Llave)
        }

        // The error text and the finish button sit at the bottom of the scrolling column, below
        // both cards.
        scanError?.let { Text(it, color = Sb.Aviso, style = MaterialTheme.typography.bodyMedium) }
        pairedName?.let { PrimaryButton("Listo", onClick = onDone) }
    }
}

/**
 * Asks for the camera permission when needed and, once it is granted, shows a full-screen
 * continuous barcode scanner with a back button over it.
 */
@Composable
private fun ScanView(onResult: (String) -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Seeded from the current permission state, so a user who already granted it sees the camera
    // at once without a prompt.
    var hasCam by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { hasCam = it }
    // Runs once when the scanner enters composition. The launcher result writes hasCam, which
    // recomposes into the camera view when the permission is granted.
    LaunchedEffect(Unit) { if (!hasCam) permLauncher.launch(Manifest.permission.CAMERA) }

    // While the permission is missing, only a notice is shown.
    if (!hasCam) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Concede permiso de cámara para escanear el QR de tu amigo.", color = Sb.Niebla)
        }
        return
    }

    Box(Modifier.fillMaxSize()) {
        // Evita entregar el mismo QR varias veces mientras la cámara sigue leyendo.
        val done = remember { mutableStateOf(false) }
        // The factory runs when the view is created, so the callback is built with this view,
        // onResult and the shared done holder at that moment.
        AndroidView(factory = { context ->
            DecoratedBarcodeView(context).apply {
                decodeContinuous(ScanBarcodeCallback(this, onResult, done))
                // Without `resume()` the camera never starts, so the preview stays empty and no
                // code is decoded. `pause()` on release closes the camera when the scanner leaves.
                resume()
            }
        }, modifier = Modifier.fillMaxSize(), onRelease = { it.pause() })
        // Declared after the camera view inside the same Box, so it is drawn on top of the
        // preview.
        IconButton(onClick = onBack, Modifier.align(Alignment.TopStart).padding(Space.xs),
            content = { Icon(Icons.Default.ArrowBack, "Volver", tint = Sb.Niebla) })
    }
}

/** The in-person pact: [Pairing.accept] with the invite on screen; a refusal throws its message. */
private suspend fun completePairing(context: Context, payload: PairingPayload, invite: PactKeys.Invite) {
    // Local state holders receive pairScannedInvite's outputs. The holder passed as the fourth
    // argument is not read afterwards.
    val error = mutableStateOf<String?>(null)
    pairScannedInvite(context, payload, invite, mutableStateOf(null), error)
    // The error is read only after the suspend call returns. Throwing makes the caller's
    // runCatching take onFailure, which shows its own fixed text rather than this message.
    error.value?.let { throw IllegalStateException(it) }
}

/**
 * Delegates to Invite.sharePact and passes through toIphone to choose which link variant is
 * shared.
 */
private fun sendInvite(context: Context, payload: PairingPayload, toIphone: Boolean) =
    Invite.sharePact(context, payload, toIphone)
