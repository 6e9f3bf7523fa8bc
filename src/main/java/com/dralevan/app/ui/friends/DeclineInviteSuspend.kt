/*
 * Background step for declining an invite: any failure from Together.decline is swallowed, so the
 * invite stays hidden and no error is shown.
 */
package com.dralevan.app.ui.friends

import android.content.Context
import com.dralevan.app.data.cloud.Together
import kotlinx.coroutines.CoroutineScope

internal class DeclineInviteSuspend(private val context: Context, private val invite: Together.GroupInvite) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(coroutineScope: CoroutineScope) { runCatching { Together.decline(context, invite) } }
}
