/*
 * Builds the weekly ranking: a row for the user, then non-iOS friends and group-only members, each
 * with week usage and won time. A community total of won time, summed with window 30, is shown
 * with it.
 */
package com.dralevan.app.ui.friends

import androidx.compose.foundation.lazy.LazyItemScope
import com.dralevan.app.data.TimeWon
import com.dralevan.app.data.cloud.Together
import com.dralevan.app.data.cloud.hasData
import com.dralevan.app.data.cloud.weekUsedMs
import com.dralevan.app.data.db.Friend

@androidx.compose.runtime.Composable
fun LazyItemScope.RankingItem(
    board: Together.Board,
    friends: androidx.compose.runtime.State<List<Friend>>
) {
    // A friend missing from board.friends keeps a null entry, so that row has no usage and 0 won.
    val friendEntries = friends.value.filter { !it.ios }.map { it.name to board.friends[it.id] }
    val groupMembers = groupOnlyMembers(board).map { it.name to board.people[it.uid] }

    val rankedFriends = friendEntries + groupMembers

    val rows = {
        val you = RankRow("Tú", true,
            board.me.weekUsedMs().takeIf { board.me.hasData },
            TimeWon.summaryOf(board.me.records, board.me.baselines).wonMs)
        val others = rankedFriends.map { (name, data) ->
            RankRow(name, false, data?.takeIf { it.hasData }?.weekUsedMs(),
                data?.let { TimeWon.summaryOf(it.records, it.baselines).wonMs } ?: 0L)
        }
        listOf(you) + others
    }

    val communityWon = run {
        // Sums board.me and each value of board.people; board.friends is not included.
        val all = listOf(board.me) + board.people.values
        all.sumOf { TimeWon.summaryOf(it.records, it.baselines, window = 30).wonMs }
    }

    RankingCard(rows(), communityWon)
}
