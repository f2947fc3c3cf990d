package com.milaria.parent.ui

import com.milaria.parent.data.DeviceRepository.GrantDoc
import com.milaria.parent.data.TimeStatus
import com.milaria.parent.ui.DeviceDetailViewModel.PendingGrant

/** Minutes per key still on their way: grant docs not yet covered by a status, and fresh
 * pending grants without a doc of their own. Sums of zero are dropped. */
internal fun computePendingGrant(
    pending: List<PendingGrant>,
    statuses: Map<String, TimeStatus>,
    docs: List<GrantDoc>,
    now: Long,
): Map<String, Int> {
    val tail = HashMap<String, Int>()
    for (g in docs) {
        // Falls back to the freshest status of any key, or 0, which puts every applied doc on the
        // road.
        val lastApplied = statuses[g.key]?.at ?: statuses.values.maxOfOrNull { it.at } ?: 0L
        // Without appliedAt a doc is on the road for 10 s; with it, while it is newer than the last
        // status.
        val onRoad = if (g.appliedAt == 0L) now - g.at < 10_000 else g.appliedAt > lastApplied
        if (onRoad) {
            val minutes = if (g.minutes >= 0) g.minutes else -(g.taken ?: -g.minutes)
            tail[g.key] = (tail[g.key] ?: 0) + minutes
        }
    }
    for (p in pending) {
        val inDoc = docs.any { it.key == p.key && it.at >= p.at - 2_000 }
        // Counted only when under 10 s old and no doc of its key is newer than p.at minus 2 s.
        if (!inDoc && now - p.at < 10_000) tail[p.key] = (tail[p.key] ?: 0) + p.minutes
    }
    // Opposite amounts cancel: +10 and -10 give 0 and are dropped.
    return tail.filterValues { it != 0 }
}
