/*
 * Holds quiz totals, optionally nested per subject, and derives failures and rounded percentages
 * from them.
 */
package com.milaria.parent.data

data class QuizStats(
    val attempts: Int = 0,
    val passed: Int = 0,
    val perfect: Int = 0,
    val correctSum: Int = 0,           // 문제수 가중 정답률용
    val totalSum: Int = 0,
    val earned: Int = 0,
    val retries: Int = 0,
    val bySubject: Map<String, QuizStats> = emptyMap(),
) {
    val failed get() = attempts - passed
    /**
     * Rounded to the nearest percent: 2 of 3 gives 67; zero attempts gives 0.
     */
    val passRate get() = if (attempts > 0) Math.round(passed * 100.0 / attempts).toInt() else 0
    /**
     * Weighted by question count: 7 correct of 9 gives 78.
     */
    val accuracy get() = if (totalSum > 0) Math.round(correctSum * 100.0 / totalSum).toInt() else 0
}
