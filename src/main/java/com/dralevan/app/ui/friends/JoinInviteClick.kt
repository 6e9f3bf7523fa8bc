/*
 * Starts joining an invite: marks it in progress, clears any error, and runs the join in the
 * background.
 */
package com.dralevan.app.ui.friends

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dralevan.app.data.cloud.Together
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class JoinInviteClick(private val invite: Together.GroupInvite, private val scope: CoroutineScope, private val joiningId: MutableState<String?>, private val joinError: MutableState<Pair<String, String>?>, private val context: Context, private val refresh: MutableIntState) : () -> Unit {
    override fun invoke() {
        // Clearing joinError here also drops an error shown on any other invite, since all rows
        // share one pair.
        joiningId.value = invite.groupId; joinError.value = null
        scope.launch(block = JoinInviteSuspend(context, invite, joinError, joiningId, refresh))
    }
}
