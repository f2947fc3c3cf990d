package com.milaria.parent.ui

import com.milaria.parent.data.DeviceRepository
import com.milaria.parent.data.TimeStatus

// Unless a status has `net` set, subtracts revoked minutes applied up to the status's time from its granted minutes.
internal fun applyGrantsToTimeStatus(base: Map<String, TimeStatus>, grants: List<DeviceRepository.GrantDoc>): Map<String, TimeStatus> {
    val out = LinkedHashMap<String, TimeStatus>(base.size)
    for ((key, ts) in base.entries) {
        if (ts.net) { out[key] = ts; continue }

        // Only negative grants count, and only those applied after 0 and no later than ts.at.
        val meaningful = grants.filter { it.key == key && it.minutes < 0 && it.appliedAt in 1..ts.at }
        // For example, minutes -30 with taken 10 removes 10, and with taken null removes 30.
        val revoked = meaningful.sumOf { g -> g.taken ?: (-g.minutes) }
        out[key] = ts.copy(granted = (ts.granted - revoked).coerceAtLeast(0))
    }
    return out
}
