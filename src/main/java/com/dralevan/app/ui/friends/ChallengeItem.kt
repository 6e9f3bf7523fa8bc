/*
 * Renders one challenge row in a lazy list by giving ChallengeCard two callbacks that only change
 * shared state: creating becomes true, or quitting receives this progress's challenge.
 */
package com.dralevan.app.ui.friends

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dralevan.app.data.db.Challenge

@androidx.compose.runtime.Composable
fun LazyItemScope.ChallengeItem(
    progress: com.dralevan.app.data.Challenges.Progress,
    partners: List<String>,
    creating: MutableState<Boolean>,
    quitting: MutableState<Challenge?>
) {
    // Remembered so the create callback keeps the same instance across recompositions.
    val onCreate = remember { { creating.value = true } }
    ChallengeCard(
        progress = progress,
        onCreate = onCreate,
        onQuit = { quitting.value = progress.challenge },
        partners = partners
    )
}
