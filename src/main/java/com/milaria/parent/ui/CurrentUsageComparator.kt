package com.milaria.parent.ui

import com.milaria.parent.data.UsageStats

// Orders packages by current-period usage, highest first.
private class CurrentUsageComparator(private val stats: UsageStats) : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        compareValues(stats.curr[b] ?: 0, stats.curr[a] ?: 0)
}
