/*
 * Shows a group-creation form only while creatingGroup is true, and keeps all of its state in
 * holders owned by the caller. Confirm sets busy, clears the old error and starts createGroupFor
 * on a coroutine, passing lambdas that close the form, bump the refresh counter or store the error
 * text. createGroupFor calls onDone after success and after failure, and onDone clears busy, so
 * the buttons always unlock once the call ends. The name is trimmed before it is checked and
 * before it is sent.
 */
package com.dralevan.app.ui.friends

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.dralevan.app.ui.theme.Shapes
import com.dralevan.app.ui.theme.Space
import com.dralevan.app.R
import com.dralevan.app.data.cloud.Together
import kotlinx.coroutines.launch

@Composable
internal fun CreateGroupCard(
    context: Context,
    creatingGroup: MutableState<Boolean>,
    groupName: MutableState<String>,
    busy: MutableState<Boolean>,
    refresh: MutableIntState,
    actionError: MutableState<String?>
) {
    // The scope is tied to this composable, so a launched create call is cancelled if the card
    // leaves composition.
    val scope = rememberCoroutineScope()
    if (creatingGroup.value) {
        Card(
            shape = Shapes.card,
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant
            ),
            modifier = Modifier.fillMaxWidth()
        ) {
            Column(Modifier.padding(Space.m)) {
                Text(
                    stringResource(R.string.together_create_button),
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(Space.xs))
                OutlinedTextField(
                    value = groupName.value,
                    onValueChange = { groupName.value = it },
                    label = { Text(stringResource(R.string.together_create_hint)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // The error line appears only while actionError holds text, and the Spacer goes
                // with it.
                actionError.value?.let { message ->
                    Spacer(Modifier.height(Space.xxs))
                    Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(Space.xs))
                Row(Modifier.fillMaxWidth(), Arrangement.End) {
                    // Cancel resets the name and the error as well as the flag, so reopening the
                    // form starts empty.
                    TextButton(onClick = {
                        creatingGroup.value = false
                        groupName.value = ""
                        actionError.value = null
                    }) { Text(stringResource(R.string.cancel)) }
                    // Whitespace-only names trim to empty and keep Confirm disabled; for example,
                    // "  " stays disabled and " Club " is allowed. The busy check stops a second
                    // submit while a call is running.
                    TextButton(
                        enabled = !busy.value && groupName.value.trim().isNotEmpty(),
                        onClick = {
                            busy.value = true
                            actionError.value = null
                            val name = groupName.value.trim()
                            scope.launch {
                                // The refresh lambda adds one to refresh.intValue, for example 3
                                // becomes 4, so anything reading the counter sees a new value.
                                createGroupFor(context, name, { creatingGroup.value = false },
                                    { refresh.intValue = refresh.intValue + 1 },
                                    { actionError.value = it }) { busy.value = false }
                            }
                        }
                    ) { Text(stringResource(R.string.confirm), color = MaterialTheme.colorScheme.primary) }
                }
            }
        }
        // The trailing gap is inside the if, so a hidden form takes no space.
        Spacer(Modifier.height(Space.s))
    }
}

/** Creates the group named [name]; on success closes the form and refreshes, else reports why. */
internal suspend fun createGroupFor(
    context: Context,
    name: String,
    onClose: () -> Unit,
    onRefresh: () -> Unit,
    onError: (String) -> Unit,
    onDone: () -> Unit,
) {
    // runCatching turns anything Together.createGroup throws into a failure result instead of
    // letting it escape the coroutine.
    val result = runCatching { Together.createGroup(context, name) }
    result.onSuccess {
        // On success the form closes before the refresh is signalled.
        onClose()
        onRefresh()
    }.onFailure {
        // Every kind of failure gets this same fixed message, whatever its cause.
        onError("No se ha podido conectar. Vuelve a probar.")
    }
    // onDone runs after either branch, so busy is always reset.
    onDone()
}
