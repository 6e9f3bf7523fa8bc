/*
 * Performs the join, records a per-group error message on failure, then clears progress and bumps
 * refresh.
 */
package com.dralevan.app.ui.friends

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dralevan.app.data.cloud.Cloud
import com.dralevan.app.data.cloud.Together
import kotlinx.coroutines.CoroutineScope

internal class JoinInviteSuspend(private val context: Context, private val invite: Together.GroupInvite, private val joinError: MutableState<Pair<String, String>?>, private val joiningId: MutableState<String?>, private val refresh: MutableIntState) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(coroutineScope: CoroutineScope) {
        val result = runCatching { Together.accept(context, invite) }
        // A CloudException with code 400 gets the group-full message, and any other failure gets
        // the connection message.
        if (result.isFailure) joinError.value = invite.groupId to if ((result.exceptionOrNull() as? Cloud.CloudException)?.code == 400) "El grupo ya está lleno." else "No se ha podido conectar. Vuelve a probar."
        // Runs after success or failure alike, so progress always ends and refresh always
        // increments.
        joiningId.value = null; refresh.intValue++
    }
}
