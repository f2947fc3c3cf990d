package com.milaria.parent.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 문제풀이 과목 코드(랜덤 포함). */
val SUBJECTS = listOf("math", "korean", "english", "science", "general", "world", "hanja", "proverb", "random")

/** 과목 코드의 이름. 모르는 코드는 그대로. */
fun subjectLabel(subject: String): String = when (subject) {
    "math" -> "수학"; "english" -> "영어"; "korean" -> "국어"; "general" -> "상식"
    "science" -> "과학"; "world" -> "세계"; "hanja" -> "한자"; "proverb" -> "속담"
    "random" -> "랜덤"; else -> subject
}

/** 분을 "45분", "2시간", "1시간 20분" 으로. */
fun Int.fmtMin(): String = when {
    this < 60 -> "${this}분"
    this % 60 == 0 -> "${this / 60}시간"
    else -> "${this / 60}시간 ${this % 60}분"
}

@JvmName("fmtMinOf")
fun fmtMin(minutes: Int): String = minutes.fmtMin()

/** 지난 시간을 "방금", "5분 전", "3시간 전", "2일 전" 으로. */
fun fmtAgo(at: Long): String {
    val min = (System.currentTimeMillis() - at) / 60_000
    return when {
        min < 1 -> "방금"
        min < 60 -> "${min}분 전"
        min < 1440 -> "${min / 60}시간 전"
        else -> "${min / 1440}일 전"
    }
}

/** 코드가 유효한 마지막 시각, "12/16 21:30". */
fun untilText(at: Long): String = SimpleDateFormat("M/d HH:mm", Locale.KOREA).format(Date(at))
