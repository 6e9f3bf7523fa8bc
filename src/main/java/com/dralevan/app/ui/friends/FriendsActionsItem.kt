package com.dralevan.app.ui.friends

import android.content.Context

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.dralevan.app.data.db.Friend
import com.dralevan.app.ui.common.Invite
import com.dralevan.app.ui.components.OutlineButton
import com.dralevan.app.ui.components.PrimaryButton
import com.dralevan.app.ui.components.QuietButton
import com.dralevan.app.ui.theme.Space

/**
 * Acciones para sellar un pacto o invitar a un amigo. Si aún no hay pactos,
 * sellar es el botón principal; si ya los hay, se muestra como botón con borde.
 */
internal class FriendsActionsItem(private val onAdd: () -> Unit, private val friends: State<List<Friend>>, private val context: Context) : @Composable (LazyItemScope) -> Unit {
    /**
     * Renders the pact actions, then the invite button under them.
     */
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Space.xs spacing goes above the first button and between the two buttons.
        Spacer(modifier = Modifier.height(Space.xs))
        // With no friends, sealing is the primary button; otherwise it is outlined. Both branches
        // call onAdd.
        if (friends.value.isEmpty()) {
            PrimaryButton(
                text = "Sellar un pacto",
                onClick = onAdd,
            )
        } else {
            OutlineButton(
                text = "Sellar otro pacto",
                onClick = onAdd,
            )
        }
        Spacer(modifier = Modifier.height(Space.xs))
        QuietButton(
            text = "Invitar a un amigo",
            onClick = { Invite.share(context) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
