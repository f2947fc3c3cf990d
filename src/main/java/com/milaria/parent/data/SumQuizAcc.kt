package com.milaria.parent.data

// sumQuiz 집계용 누적값
class Acc {
    /**
     * attempts, correct, earned, passed, perfect and total all start at zero and are mutable, so
     * one Acc accumulates totals across many inputs.
     */
    var attempts = 0
    var correct = 0
    var earned = 0
    var passed = 0
    var perfect = 0
    var total = 0
    /**
     * Because quests is a set, adding the same quest string twice is counted once.
     */
    val quests = HashSet<String>()
}
