/*
 * Share button handler that sends the payload half of our own invite pair through
 * Invite.sharePact, passing whether the iPhone option is set, and does nothing while the pair is
 * null.
 */
package com.dralevan.app.ui.friends

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dralevan.app.data.crypto.PactKeys
import com.dralevan.app.data.crypto.PairingPayload
import com.dralevan.app.ui.common.Invite

internal class SharePactClick(
    private val mine: MutableState<Pair<PactKeys.Invite, PairingPayload>?>,
    private val context: Context,
    private val forIphone: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { mine.value?.second?.let { Invite.sharePact(context, it, forIphone.value) } }
}
