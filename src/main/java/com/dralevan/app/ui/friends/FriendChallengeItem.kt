/*
 * Shows a friend's challenge in a lazy list. It tells the card whether the user already has an
 * enabled limit on the same app. Joining runs Challenges.join in the given coroutine scope.
 */
package com.dralevan.app.ui.friends

import androidx.compose.foundation.lazy.LazyItemScope
import com.dralevan.app.data.Challenges
import com.dralevan.app.data.db.AppLimit
import com.dralevan.app.data.db.Challenge
import kotlinx.coroutines.launch

@androidx.compose.runtime.Composable
fun LazyItemScope.FriendChallengeItem(
    name: String,
    progress: com.dralevan.app.data.Challenges.Progress,
    limits: androidx.compose.runtime.State<List<AppLimit>>,
    challenge: Challenge,
    scope: kotlinx.coroutines.CoroutineScope,
    db: com.dralevan.app.data.db.AppDatabase
) {
    // False when limits is empty or when every limit for this package is disabled.
    val hasLimit = limits.value.any { it.packageName == challenge.packageName && it.enabled }
    FriendChallengeCard(
        name = name,
        progress = progress,
        hasLimit = hasLimit,
        onJoin = { scope.launch { Challenges.join(db, challenge) } }
    )
}
