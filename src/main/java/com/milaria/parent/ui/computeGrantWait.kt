package com.milaria.parent.ui

import com.milaria.parent.data.DeviceRepository.GrantDoc
import com.milaria.parent.data.TimeStatus
import com.milaria.parent.ui.DeviceDetailViewModel.GrantState

/** The delivery state of grants per key: SENDING, NO_ANSWER or DONE.
 * A key without a state is left out of the map. */
internal fun computeGrantWait(
    docs: List<GrantDoc>,
    sentAt: Map<String, Long>,
    statuses: Map<String, TimeStatus>,
    now: Long,
): HashMap<String, GrantState> {
    val wait = HashMap<String, GrantState>()
    // Keys present only in statuses never get a state.
    for (key in (docs.map { it.key }.toSet() + sentAt.keys)) {
        val docsK = docs.filter { it.key == key }
        // Docs not yet applied and no older than 10 minutes.
        val unapplied = docsK.filter { it.appliedAt == 0L && now - it.at < 600_000L }
        // Sent, but no doc yet since the send (with 2 s to spare).
        val sent = sentAt[key]
        // Two-second allowance: sent at 100_000, a doc at 98_500 still counts as delivered.
        val noDoc = sent != null && docsK.none { it.at >= sent - 2_000 }
        // Without a doc (an approval writes none), the key's status at or after the send confirms it.
        val statusAt = if (noDoc) statuses[key]?.at?.takeIf { it >= sent!! } else null
        val deliveringNow = noDoc && statusAt == null
        // The time of the key's last status, else of the freshest status of any key.
        val lastApplied = statuses[key]?.at ?: statuses.values.maxOfOrNull { it.at } ?: 0L
        // Applied after the last status, no more than 10 s ago.
        val appliedAfterStatus = docsK.filter {
            (it.taken == null || it.taken != 0) &&
                it.appliedAt > lastApplied &&
                now - it.appliedAt < 10_000
        }
        // Applied no later than the last status, no more than 8 s ago.
        val appliedBeforeStatus = docsK.any {
            (it.taken == null || it.taken != 0) &&
                it.appliedAt > 0 && it.appliedAt <= lastApplied &&
                now - it.appliedAt < 8_000
        }
        when {
            // First matching branch wins. The oldest unapplied doc under 10 s old gives SENDING,
            // and 10 s to 10 min gives NO_ANSWER.
            unapplied.isNotEmpty() -> wait[key] = if (now - unapplied.minOf { it.at } < 10_000)
                GrantState.SENDING else GrantState.NO_ANSWER
            // sent is non-null here because deliveringNow requires it.
            deliveringNow && now - sent!! < 10_000 -> wait[key] = GrantState.SENDING
            deliveringNow -> wait[key] = GrantState.NO_ANSWER
            appliedAfterStatus.isNotEmpty() -> wait[key] = GrantState.SENDING
            appliedBeforeStatus -> wait[key] = GrantState.DONE
            statusAt != null && now - statusAt < 8_000 -> wait[key] = GrantState.DONE
        }
    }
    // Keys matching no branch are left out of the map.
    return wait
}
