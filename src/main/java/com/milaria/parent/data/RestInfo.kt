/*
 * Describes a rest period between two epoch-millisecond times, with its origin. Each derived value
 * is computed from the current clock on every read.
 */
package com.milaria.parent.data

data class RestInfo(val from: Long, val until: Long, val source: String = "") {
    val active get() = until > System.currentTimeMillis()
    /**
     * Counts whole elapsed minutes, clamped at 0 if from lies ahead of now.
     */
    val passedMin get() = ((System.currentTimeMillis() - from) / 60000L).toInt().coerceAtLeast(0)
    /**
     * Rounds the remaining time up, capped at the period's length: a 10-minute rest 1 ms in gives
     * 10.
     */
    val leftMin get() = ((until - System.currentTimeMillis() + 59999) / 60000L).toInt()
        .coerceAtMost(((until - from + 30000) / 60000L).toInt()).coerceAtLeast(0)
    val sourceText get() = when (source) {
        "parent" -> "부모가 준 쉬는 시간"
        "schedule" -> "고정 쉬는 시간"
        "auto" -> "연속 사용으로 자동"
        else -> "쉬는 시간"
    }
}
