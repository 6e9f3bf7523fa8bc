/*
 * Sums usedMs over records dated at or after History.daysAgo(6), and reports whether a person has
 * any records.
 */
package com.dralevan.app.data.cloud

import com.dralevan.app.data.History

fun Together.Person.weekUsedMs(): Long {
    val cutoff = History.daysAgo(6)
    return records.filter { it.day >= cutoff }.sumOf { it.usedMs }
}

val Together.Person.hasData: Boolean
    get() = records.isNotEmpty()
