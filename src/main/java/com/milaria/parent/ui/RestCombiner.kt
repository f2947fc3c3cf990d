/*
 * Picks the current rest from a manual rest, a parent-granted device rest and schedule windows,
 * dropping any that started at or before the last grant or rest clear.
 */
package com.milaria.parent.ui

import com.milaria.parent.data.DeviceDetail
import com.milaria.parent.data.RestInfo

// 가장 긴 휴식 우선 — 유효(end>now) 휴식 중 끝이 가장 늦은 것을 선택
internal class RestCombiner {
    operator fun invoke(manual: RestInfo?, dev: DeviceDetail?, lastGrantAt: Long, tick: Unit): RestInfo? {
        val now = System.currentTimeMillis()
        // E.g. lastGrantAt 1000 and restClearAt 2000 give a threshold of 2000.
        val th = maxOf(lastGrantAt, dev?.restClearAt ?: 0L)
        val m = manual?.takeIf { it.until > now && it.from > th }
        val d = dev?.takeIf { it.restGivenMinutes > 0 && it.restStartAt > th }
            ?.let {
                // Minutes become milliseconds, so 5 minutes adds 300000.
                val u = it.restStartAt + it.restGivenMinutes * 60_000L
                RestInfo(it.restStartAt, u, "parent").takeIf { r -> r.until > now }
            }
        // 자동 휴식창 안이면 창 끝이 해제 시각
        val s = dev?.restSchedules.orEmpty().mapNotNull { sch ->
            sch.currentWindow(now)
        }.filter { th < it.first }.maxByOrNull { it.second }
            ?.let { RestInfo(it.first, it.second, "schedule") }
        // The latest end wins, and the result is null when no candidate survives.
        return listOfNotNull(m, d, s).maxByOrNull { it.until }
    }
}
