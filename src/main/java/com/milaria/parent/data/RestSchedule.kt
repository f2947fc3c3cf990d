package com.milaria.parent.data

import java.util.Calendar

/**
 * 기기·앱 전체에 거는 휴식(스크린타임 쉬는 시간). (매일|평일|주말|사용자 지정 요일)
 *
 * days: 1=월 … 7=일.
 * startMin: 0:00 기준 분(00:00~23:59). 자정을 넘기는 구간(예: 22:00~07:00)도
 * 지원 — 전날 시작한 구간이 오늘로 이어지면 그것도 진행 중으로 본다.
 */
data class RestSchedule(
    val id: String,               // 없으면 startMin 문자열로 채워진다
    val days: List<Int>,          // 1=월 … 7=일
    val startMin: Int,            // 0~1439
    val minutes: Int,             // 길이(분)
    val enabled: Boolean = true,
) {
    val startText: String get() = "%02d:%02d".format(startMin / 60, startMin % 60)
    val endText: String
        get() {
            // The end wraps past midnight: 22:00 plus 540 minutes gives 1860 % 1440 = 420, shown
            // as 07:00.
            val e = (startMin + minutes) % (24 * 60)
            return "%02d:%02d".format(e / 60, e % 60)
        }

    /** 한국식 요일 표기 — 매일/평일/주말/월·수·금 식으로 붙임. */
    val daysText: String get() = when {
        days.size == 7 -> "\uB9E4\uC77C"                                  // "매일"
        days.sorted() == listOf(1, 2, 3, 4, 5) -> "\uD3C9\uC77C"          // "평일"
        days.sorted() == listOf(6, 7) -> "\uC8FC\uB9D0"                  // "주말"
        else -> days.sorted().joinToString("\u00B7") { DAY_NAMES[it - 1] } // "월·수·금"
    }

    /**
     * now 시점에 이 스케줄의 휴식 창이 진행 중이면 [start, end) epoch 구간을 반환하고,
     * 아니면 null. 당일 시작한 창과 전날 시작해 오늘로 이어진 창을 모두 검사한다.
     */
    fun currentWindow(now: Long = System.currentTimeMillis()): Pair<Long, Long>? {
        if (!enabled || minutes <= 0) return null
        val cal = Calendar.getInstance().apply { timeInMillis = now }
        // Calendar.MONDAY=2 … SUNDAY=1 → 1=월…7=일 로 변환
        val todayDay = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
        val todayStart = (cal.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // 당일 시작하는 창과, 전날 시작한 창이 오늘로 이어진 경우를 차례로 본다.
        for ((day, dayStart) in listOf(todayDay to todayStart, (if (todayDay == 1) 7 else todayDay - 1) to todayStart - 86_400_000L)) {
            if (day !in days) continue
            val w0 = dayStart + startMin * 60_000L
            val w1 = w0 + minutes * 60_000L
            // The end is exclusive, so at exactly w1 the rest period is over.
            if (now in w0 until w1) return w0 to w1
        }
        return null
    }

    fun toMap(): Map<String, Any> = mapOf(
        "id" to id,
        "days" to days,
        "startMin" to startMin,
        "minutes" to minutes,
        "enabled" to enabled,
    )

    companion object {
        val DAY_NAMES = listOf("\uC6D4", "\uD654", "\uC218", "\uBAA9", "\uAE08", "\uD1A0", "\uC77C") // 월화수목금토일

        /** Map에서 복원. 필수 필드가 없거나 범위를 벗어나면 null. */
        fun from(m: Map<*, *>): RestSchedule? {
            // Non-numeric or out-of-range days are dropped silently, but a missing list rejects
            // the whole map.
            val days = (m["days"] as? List<*>)?.mapNotNull { (it as? Number)?.toInt() }
                ?.filter { it in 1..7 } ?: return null
            val startMin = (m["startMin"] as? Number)?.toInt() ?: return null
            val minutes = (m["minutes"] as? Number)?.toInt() ?: return null
            // At least one day must remain after filtering. Length is capped at 720 minutes, so a
            // restored window ends within the next day.
            if (days.isEmpty() || startMin !in 0 until 24 * 60 || minutes !in 1..720) return null
            return RestSchedule(
                id = m["id"] as? String ?: startMin.toString(),
                days = days.distinct().sorted(),
                startMin = startMin,
                minutes = minutes,
                enabled = m["enabled"] as? Boolean ?: true,
            )
        }
    }
}
