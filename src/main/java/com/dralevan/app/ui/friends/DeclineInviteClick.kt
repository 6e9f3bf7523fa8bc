/*
 * Declines a group invite: hides it locally at once, then runs the decline in the background.
 */
package com.dralevan.app.ui.friends

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dralevan.app.data.cloud.Together
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeclineInviteClick(private val invite: Together.GroupInvite, private val scope: CoroutineScope, private val declined: MutableState<Set<String>>, private val context: Context) : () -> Unit {
    override fun invoke() {
        // Set addition makes repeated clicks harmless, and the id stays hidden even if the decline
        // later fails.
        declined.value = declined.value + invite.groupId
        scope.launch(block = DeclineInviteSuspend(context, invite))
    }
}
