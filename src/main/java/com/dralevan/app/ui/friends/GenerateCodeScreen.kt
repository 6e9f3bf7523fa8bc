/*
 * Shows a time-based code for one friend or group member, with a countdown ring and a copy button.
 * The first effect turns the target into a name and key bytes. A friend's stored key is used as
 * is, while a group member's key is derived from the group secret and the member's install id.
 * Friends marked ios are handed to IosCodeScreen instead. A second effect, restarted whenever the
 * key changes, polls TOTPManager each second, and the ring, labels and button all read that shared
 * state.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import com.dralevan.app.data.crypto.GroupKeys
import com.dralevan.app.data.crypto.TOTPManager
import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.Friend
import com.dralevan.app.ui.components.BackButton
import com.dralevan.app.ui.components.OutlineButton
import com.dralevan.app.ui.components.UsageRing
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Sizes
import com.dralevan.app.ui.theme.Space
import com.dralevan.app.ui.theme.TextStyles
import kotlinx.coroutines.delay

@Composable
fun GenerateCodeScreen(target: KeyFor, onBack: () -> Unit) {
    val context = LocalContext.current
    val db = remember { AppDatabase.get(context) }
    val clipboard = LocalClipboardManager.current

    var name by remember { mutableStateOf("") }
    var key by remember { mutableStateOf<ByteArray?>(null) }
    var iosFriend by remember { mutableStateOf<Friend?>(null) }
    // Placeholder shown until the first code arrives; six dashes render as "--- ---".
    var code by remember { mutableStateOf("------") }
    // Starts at 30 to match the divisor used for the ring fraction.
    var secondsLeft by remember { mutableIntStateOf(30) }
    var copied by remember { mutableStateOf(false) }

    LaunchedEffect(target) {
        when (target) {
            is KeyFor.Friend -> db.friendDao().getAll().find { it.id == target.friendId }?.let {
                if (it.ios) iosFriend = it else { name = it.name; key = it.generateKey }
            }
            is KeyFor.GroupMember -> db.pactGroupDao().getAll().find { it.id == target.groupId }?.let {
                // The member's key is computed here from the group secret rather than read from
                // storage.
                name = target.name; key = GroupKeys.unlockKey(it.secret, target.installId)
            }
        }
    }
    // Refresh the code every second while a key is loaded
    LaunchedEffect(key) {
        // While no key is loaded, the loop never starts. A new key cancels the running loop and
        // starts another.
        val currentKey = key ?: return@LaunchedEffect
        while (true) {
            val newCode = TOTPManager.currentCode(currentKey)
            // Clears the "Copiada" label once a new code replaces the one that was copied.
            if (newCode != code) copied = false
            code = newCode
            secondsLeft = TOTPManager.secondsRemaining()
            // Polling each second means a new code can appear up to a second after the period
            // turns over.
            delay(1_000)
        }
    }

    iosFriend?.let { friend ->
        IosCodeScreen(friend, onBack)
        // Returning here keeps the normal layout from being composed for ios friends.
        return
    }

    Column(
        modifier = Modifier.fillMaxSize()
            .padding(horizontal = Space.xl)
            .padding(top = Space.xs, bottom = Space.xl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) { BackButton(onBack) }

        Spacer(Modifier.height(Space.xxl))
        Text("Llave para", color = Sb.TextoSuave, style = MaterialTheme.typography.bodyMedium)
        Text(name, style = MaterialTheme.typography.headlineLarge)

        Spacer(Modifier.height(Space.xxxl))
        // For example, 15 seconds left gives a fraction of 0.5, so the ring is half full.
        UsageRing(
            fraction = secondsLeft / 30f,
            color = Sb.Llave,
            size = Sizes.keyRing,
            trackColor = Sb.Superficie
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    code.chunked(3).joinToString(" "),
                    color = Sb.Llave,
                    style = TextStyles.keyLarge,
                    modifier = Modifier.semantics {
                        // Spacing the characters makes screen readers speak each digit separately,
                        // as "1 2 3 4 5 6".
                        contentDescription = "Llave: ${code.toCharArray().joinToString(" ")}"
                    }
                )
                Spacer(Modifier.height(Space.xs))
                Text("Cambia en $secondsLeft s",
                    color = Sb.TextoSuave, style = MaterialTheme.typography.bodySmall)
            }
        }

        Spacer(Modifier.height(Space.xxxl))
        // ifBlank covers the time before loading and targets that were not found.
        Text(
            "Esta llave solo abre el bloqueo de ${name.ifBlank { "tu amigo" }}. " +
                    "Dásela si de verdad crees que le toca.",
            color = Sb.TextoSuave,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )

        // The weighted spacer pushes the copy button to the bottom of the column.
        Spacer(Modifier.weight(1f))
        OutlineButton(
            text = if (copied) "Copiada" else "Copiar llave",
            onClick = { clipboard.setText(AnnotatedString(code)); copied = true }
        )
    }
}
