/*
 * Renders one invite row, reading its joining and error state from shared holders and passing new
 * join and decline handlers to GroupInviteCard.
 */
package com.dralevan.app.ui.friends

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dralevan.app.data.cloud.Together
import kotlinx.coroutines.CoroutineScope

internal class GroupInviteItem(private val invite: Together.GroupInvite, private val joiningId: MutableState<String?>, private val joinError: MutableState<Pair<String, String>?>, private val scope: CoroutineScope, private val context: Context, private val refresh: MutableIntState, private val declined: MutableState<Set<String>>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // joiningId holds one id, so at most one row shows progress.
        val joining = joiningId.value == invite.groupId
        // The error shows only on the matching row: the pair ("g1", msg) appears under invite g1
        // only.
        val err = joinError.value?.takeIf { it.first == invite.groupId }?.second
        GroupInviteCard(invite, joining, err, JoinInviteClick(invite, scope, joiningId, joinError, context, refresh), DeclineInviteClick(invite, scope, declined, context))
    }
}
