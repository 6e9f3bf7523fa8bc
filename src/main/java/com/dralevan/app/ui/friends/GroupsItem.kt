/*
 * Renders the groups entry of a lazy list. With no groups it shows NoGroupCard; otherwise it shows
 * a full-width quiet button to create another group. Both paths run the same action: first clear
 * any earlier action error, then set the creating-group flag. This leaves the caller's shared
 * state to decide what opens next.
 */
package com.dralevan.app.ui.friends

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.dralevan.app.data.db.PactGroup
import com.dralevan.app.ui.components.QuietButton

internal class GroupsItem(
    private val groups: State<List<PactGroup>>,
    private val actionError: MutableState<String?>,
    private val creatingGroup: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Reading State here ties the branch to the list, so the view switches when the first
        // group appears or the last one leaves.
        if (groups.value.isEmpty()) {
            NoGroupCard(
                onCreate = remember {
                    {
                        actionError.value = null
                        creatingGroup.value = true
                    }
                },
            )
        } else {
            QuietButton(
                text = "Crear otro grupo",
                onClick = remember {
                    {
                        actionError.value = null
                        creatingGroup.value = true
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
