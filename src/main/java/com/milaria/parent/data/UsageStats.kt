package com.milaria.parent.data

/**
 * 이번 기간(주·월)과 지난 기간의 앱별 사용 시간(분) 합계와 문제풀이 집계.
 * 평균은 사용한 날 기준이다.
 */
data class UsageStats(
    val curr: Map<String, Int>,
    val prev: Map<String, Int>,
    val currAppDays: Map<String, Int>,   // 앱별 사용한 날 수
    val currLabel: String,
    val prevLabel: String,
    val currDays: Int,                   // 무엇이든 사용한 날 수
    val prevDays: Int,
    val quiz: QuizStats = QuizStats(),
    val prevQuiz: QuizStats = QuizStats(),
) {
    val currTotal: Int get() = curr.values.sum()
    val prevTotal: Int get() = prev.values.sum()

    fun currAvg(): Int = if (currDays > 0) currTotal / currDays else 0
    fun prevAvg(): Int = if (prevDays > 0) prevTotal / prevDays else 0
    fun currAvg(pkg: String): Int = (currAppDays[pkg] ?: 0).let { if (it > 0) (curr[pkg] ?: 0) / it else 0 }

    /** 하루 평균의 지난 기간 대비 증감(%). 지난 기간 기록이 없으면 null. */
    fun deltaPercent(): Int? = percent(currAvg(), prevAvg())
    /** 앱 합계의 지난 기간 대비 증감(%). */
    fun deltaPercent(pkg: String): Int? = percent(curr[pkg] ?: 0, prev[pkg] ?: 0)

    private fun percent(now: Int, before: Int): Int? =
        if (before > 0) Math.round((now - before) * 100.0 / before).toInt() else null
}
