/*
 * Orders map entries by their stats' attempts, highest count first.
 */
package com.milaria.parent.ui

import com.milaria.parent.data.QuizStats

import java.util.Comparator

/** 풀이 많은 순 정렬용 Comparator. */
internal class AttemptsDescendingComparator<K> : Comparator<Map.Entry<K, QuizStats>> {
    /**
     * Comparing b to a reverses the natural order; equal counts return 0.
     */
    override fun compare(a: Map.Entry<K, QuizStats>, b: Map.Entry<K, QuizStats>): Int =
        b.value.attempts.compareTo(a.value.attempts)
}
