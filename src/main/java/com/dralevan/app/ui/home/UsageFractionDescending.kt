/*
 * Compares app limits by the fractionOf value each gets from a shared usage map.
 */
package com.dralevan.app.ui.home

import com.dralevan.app.data.db.AppLimit

/** Busiest first. */
private class UsageFractionDescending(
    private val usage: Map<String, Long>,
) : Comparator<AppLimit> {
    /**
     * Passing second before first reverses the order, so higher fractions sort earlier.
     */
    override fun compare(first: AppLimit, second: AppLimit) =
        compareValues(fractionOf(second, usage), fractionOf(first, usage))
}
