/*
 * Hands the scanned payload and invite to Pairing.accept and mirrors the outcome into the two
 * Compose states that the friends screen reads.
 */
package com.dralevan.app.ui.friends

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dralevan.app.data.Pairing
import com.dralevan.app.data.crypto.PactKeys
import com.dralevan.app.data.crypto.PairingPayload

/** Accept a scanned invite, then reflect the outcome in the UI state. */
internal suspend fun pairScannedInvite(
    context: Context,
    payload: PairingPayload,
    invite: PactKeys.Invite,
    pairedName: MutableState<String?>,
    scanError: MutableState<String?>,
) {
    // Paired sets the name and clears any stale error, Failed only sets the message, and any other
    // result changes neither state.
    when (val r = Pairing.accept(context, payload, false, invite)) {
        is Pairing.Result.Paired -> {
            pairedName.value = r.name
            scanError.value = null
        }
        is Pairing.Result.Failed -> { scanError.value = r.message }
        else -> {}
    }
}
