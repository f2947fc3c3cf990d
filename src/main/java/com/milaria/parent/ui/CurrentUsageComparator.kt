package com.milaria.parent.ui

import com.milaria.parent.data.UsageStats

// Orders packages by current-period usage, highest first.
private class CurrentUsageComparator(private val stats: UsageStats) : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        compareValues(stats.curr[b] ?: 0, stats.curr[a] ?: 0)
}

/** The apps of both periods, most used in the current one first. */
internal fun UsageStats.byCurrentUsage(): List<String> = (curr.keys + prev.keys).sortedWith(CurrentUsageComparator(this))
