package com.milaria.parent.ui

import com.milaria.parent.data.DeviceRepository.GrantDoc
import com.milaria.parent.data.TimeStatus
import com.milaria.parent.ui.DeviceDetailViewModel.GrantInfo
import com.milaria.parent.ui.DeviceDetailViewModel.PendingGrant

/** A summary per key: today's bonus (status plus count, at least 0), the minutes of all the
 * key's grant docs, and the last grant (minutes to time) of its last doc and last pending
 * grant. */
internal fun computeGrantInfo(
    statuses: Map<String, TimeStatus>,
    docs: List<GrantDoc>,
    counts: Map<String, Int>,
    pending: List<PendingGrant>,
): Map<String, GrantInfo> {
    // Keys from statuses, docs or pending each get an entry; the set drops duplicates.
    val keys = (statuses.keys + docs.map { it.key } + pending.map { it.key })
    return keys.associateWith { k ->
        val sorted = docs.filter { it.key == k }.sortedWith(GrantToastComparator())
        val applied = sorted
            .map { if (it.minutes >= 0) it.minutes else -(it.taken ?: -it.minutes) }
        // The doc with the greatest appliedAt; stable sorting keeps input order on ties.
        val winner = sorted.lastOrNull()
        val lastPending = pending.filter { it.key == k }.maxByOrNull { it.at }
        // Whichever is newer by at; null when the key has neither.
        val lastGrant = listOfNotNull(
            winner?.let { it.minutes to it.at },
            lastPending?.let { it.minutes to it.at },
        ).maxByOrNull { it.second }
        // Bonus 5 and count -8 give 0, not -3.
        GrantInfo(
            ((statuses[k]?.bonus ?: 0) + (counts[k] ?: 0)).coerceAtLeast(0),
            applied,
            lastGrant,
        )
    }
}
