/*
 * Holds one parent-side quest read from a stored document and turns its fields into the one-line
 * status and summary strings shown to the parent. The companion's from builds an instance, filling
 * defaults for absent fields, flattening the nested submission and result maps and keeping only
 * well-formed picked questions. The derived properties read the current date each time they are
 * evaluated, so for daily quests the attempt and earned counters count as zero once attemptsDate
 * differs from today. capReached and capText both build on those counters and feed statusText.
 */
package com.milaria.parent.data

import com.milaria.store.DocumentSnapshot
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 부모의 퀘스트. 문제풀이 채점 결과·사진 제출을 표시. */
data class ParentQuest(
    val id: String,
    val title: String,
    val note: String = "",
    val submitType: String,          // "photo" | "quiz"
    val rewardPkg: String,
    val rewardLabel: String,

    val rewardMinutes: Int,
    val passMinutes: Int,
    val perfectMinutes: Int,
    val age: Int,
    val grade: Int,
    val subject: String,
    val passCount: Int,
    val rewardType: String,
    val rouletteMax: Int,
    val repeat: String,
    val deadlineAt: Long,
    val deadlineHour: Int,
    val status: String,
    val lastCompletedDate: String,
    val lastResult: String,
    val submissionPhoto: String?,
    val submittedAt: Long,
    val submissionId: String = "",
    val resultCorrect: Int,
    val resultTotal: Int,
    val resultEarned: Int,
    // 누적 도전 한도 (0 = 무제한)
    val maxAttempts: Int = 0,
    val maxMinutes: Int = 0,
    val attempts: Int = 0,
    val earnedTotal: Int = 0,
    val attemptsDate: String = "",
    val bonusStyle: String = "roulette",     // 보너스 연출: "roulette" | "cards"
    val questions: List<PickedQuestion> = emptyList()  // 부모가 고른 문제
) {
    /**
     * Formatted fresh on every access from the device clock as yyyy-MM-dd with a fixed US locale,
     * so stored dates such as attemptsDate and lastCompletedDate only match when they were written
     * in the same pattern.
     */
    private val today: String
        get() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** 오늘 누적 도전 횟수 (매일 반복은 날짜가 바뀌면 0). */
    val attemptsNow: Int
        get() = if (repeat == "daily" && attemptsDate != today) 0 else attempts

    /** 누적 받은 시간 (매일 반복은 날짜가 바뀌면 0). */
    val earnedNow: Int
        get() = if (repeat == "daily" && attemptsDate != today) 0 else earnedTotal

    /** 누적 한도 도달 여부 — 한도를 설정하지 않았으면 영원히 false. */
    val capReached: Boolean
        get() = (maxAttempts > 0 && attemptsNow >= maxAttempts) ||
            (maxMinutes > 0 && earnedNow >= maxMinutes)

    /** "도전 2/5 · 받은 시간 20/30분" 형태. */
    val capText: String
        get() {
            // Only limits above zero are shown, so with both limits at zero the result is an empty
            // string. Example: maxAttempts 5, attemptsNow 2, maxMinutes 30, earnedNow 20 gives "도전
            // 2/5 · 받은 시간 20/30분".
            val parts = mutableListOf<String>()
            if (maxAttempts > 0) parts.add("도전 $attemptsNow/$maxAttempts")
            if (maxMinutes > 0) parts.add("받은 시간 $earnedNow/${maxMinutes}분")
            return parts.joinToString(" · ")
        }

    /** 부모 화면 한 줄 상태. */
    val statusText: String
        get() = when {
            // Branch order matters: a pending photo submission wins over everything, and the
            // capped-quiz display comes before the daily-completion check, so a capped quiz never
            // shows "오늘 완료".
            status == "submitted" -> "📨 사진 확인 필요"
            // 누적 한도형 문제풀이는 날짜 완료가 아니라 누적 진행으로 표시
            submitType == "quiz" && (maxAttempts > 0 || maxMinutes > 0) ->
                (if (capReached) "✅ 목표 달성 · " else "") + capText +
                    (if (resultTotal > 0) " · 최근 $resultCorrect/$resultTotal" else "")
            // Uses the same today string as the counters, so a daily quest reads as done only on
            // the calendar day stored in lastCompletedDate.
            repeat == "daily" && lastCompletedDate == today -> "✅ 오늘 완료"
            status == "done" -> "✅ 완료"
            lastResult == "rejected" -> "재도전 대기"
            // Pass or fail is judged from resultEarned alone: 7/10 with 0 earned gives "최근 문제풀이
            // 7/10 미통과", while 7/10 with 5 earned gives "최근 문제풀이 7/10 (+5분)".
            resultTotal > 0 -> "최근 문제풀이 $resultCorrect/$resultTotal" +
                (if (resultEarned > 0) " (+${resultEarned}분)" else " 미통과")
            else -> "진행 중"
        }

    /** 부모 화면에 보여줄 한 줄 요약. */
    val summaryText: String
        get() {
            val content = if (submitType == "quiz") {
                // Known subject codes map to Korean labels; any other code is shown exactly as
                // stored.
                val subj = when (subject) {
                    "math" -> "수학"; "english" -> "영어"; "korean" -> "국어"; "general" -> "상식"
                    "science" -> "과학"; "world" -> "세계"; "hanja" -> "한자"; "proverb" -> "속담"
                    "random" -> "랜덤"; else -> subject
                }
                // Grades 1 to 6 show as a school year; grade 0, the default from from, or any
                // value outside that range falls back to the age.
                val level = if (grade in 1..6) "${grade}학년" else "${age}세"
                // "roulette" describes per-question minutes up to rouletteMax, "perfect_roulette"
                // a pass amount plus a perfect-score roulette, and any other rewardType the fixed
                // pass and perfect minutes.
                if (rewardType == "roulette") {
                    "문제풀이($subj·$level) 룰렛 문제당 1~${rouletteMax}분"
                } else if (rewardType == "perfect_roulette") {
                    "문제풀이($subj·$level) ${passCount}개↑ ${passMinutes}분 · " +
                        "만점 룰렛 최고 ${rouletteMax}분"
                } else {
                    "문제풀이($subj·$level) ${passCount}개↑ ${passMinutes}분 · 만점 ${perfectMinutes}분"
                }
            } else {
                if (rewardType == "photo_roulette") {
                    // Only "cards" selects the card wording; every other bonusStyle is described
                    // as a roulette.
                    val style = if (bonusStyle == "cards") "뽑기 카드" else "룰렛"
                    "사진 제출 → $style 최고 ${rouletteMax}분"
                } else {
                    "사진 제출 → ${rewardMinutes}분"
                }
            }
            // Daily quests show only the hour; other quests format deadlineAt as epoch
            // milliseconds in the device locale and time zone, so a deadlineAt of 0 prints the
            // epoch date.
            val deadline = if (repeat == "daily") "매일 ${deadlineHour}시까지"
                else SimpleDateFormat("M/d H시까지", Locale.getDefault()).format(Date(deadlineAt))
            return "‘$rewardLabel’ · $content · $deadline"
        }

    companion object {
        /**
         * Covers the casts of the nested maps and the questions list, where as? checks only the
         * container type and not its element types.
         */
        @Suppress("UNCHECKED_CAST")
        fun from(d: DocumentSnapshot): ParentQuest {
            // A submission or result value that is absent or not a map becomes null, and every
            // field read from it then takes its default.
            val sub = d.get("submission") as? Map<String, Any?>
            val res = d.get("result") as? Map<String, Any?>
            val qrows = d.get("questions") as? List<Map<String, Any?>> ?: emptyList()
            // A row is kept only with at least two choices and an answerIndex inside them; a
            // missing or non-numeric answerIndex becomes -1 and drops the row. Each choice is
            // turned into a string, so a stored null choice becomes "null".
            val qs = qrows.mapNotNull { q ->
                val choices = (q["choices"] as? List<*>)?.map { "$it" } ?: emptyList()
                val a = (q["answerIndex"] as? Number)?.toInt() ?: -1
                if (choices.size >= 2 && a in choices.indices) {
                    // Missing or null text, unit and explanation become empty strings and a
                    // missing level becomes "normal", because the elvis runs before interpolation.
                    PickedQuestion(
                        text = "${q["text"] ?: ""}",
                        choices = choices,
                        answerIndex = a,
                        level = "${q["level"] ?: "normal"}",
                        unit = "${q["unit"] ?: ""}",
                        explanation = "${q["explanation"] ?: ""}"
                    )
                } else null
            }
            // Absent fields take defaults such as submitType "photo", repeat "once", status
            // "open", passCount 8, rouletteMax 5, age 10 and deadlineHour 20, with most counters
            // 0. Stored longs are narrowed with toInt, and nested submission and result numbers
            // are accepted as any Number type.
            return ParentQuest(
                id = d.id,
                title = d.getString("title") ?: "",
                note = d.getString("note") ?: "",
                submitType = d.getString("submitType") ?: "photo",
                rewardPkg = d.getString("rewardPkg") ?: "",
                rewardLabel = d.getString("rewardLabel") ?: "",
                rewardMinutes = (d.getLong("rewardMinutes") ?: 0L).toInt(),
                passMinutes = (d.getLong("passMinutes") ?: 0L).toInt(),
                perfectMinutes = (d.getLong("perfectMinutes") ?: 0L).toInt(),
                age = (d.getLong("age") ?: 10L).toInt(),
                grade = (d.getLong("grade") ?: 0L).toInt(),
                subject = d.getString("subject") ?: "math",
                passCount = (d.getLong("passCount") ?: 8L).toInt(),
                rewardType = d.getString("rewardType") ?: "fixed",
                rouletteMax = (d.getLong("rouletteMax") ?: 5L).toInt(),
                maxAttempts = (d.getLong("maxAttempts") ?: 0L).toInt(),
                maxMinutes = (d.getLong("maxMinutes") ?: 0L).toInt(),
                attempts = (d.getLong("attempts") ?: 0L).toInt(),
                earnedTotal = (d.getLong("earnedTotal") ?: 0L).toInt(),
                attemptsDate = d.getString("attemptsDate") ?: "",
                bonusStyle = d.getString("bonusStyle") ?: "roulette",
                questions = qs,
                repeat = d.getString("repeat") ?: "once",
                deadlineAt = d.getLong("deadlineAt") ?: 0L,
                deadlineHour = (d.getLong("deadlineHour") ?: 20L).toInt(),
                status = d.getString("status") ?: "open",
                lastCompletedDate = d.getString("lastCompletedDate") ?: "",
                lastResult = d.getString("lastResult") ?: "",
                submissionPhoto = sub?.get("photo") as? String,
                submittedAt = (sub?.get("at") as? Number)?.toLong() ?: 0L,
                submissionId = sub?.get("id") as? String ?: "",
                resultCorrect = (res?.get("correct") as? Number)?.toInt() ?: 0,
                resultTotal = (res?.get("total") as? Number)?.toInt() ?: 0,
                resultEarned = (res?.get("earned") as? Number)?.toInt() ?: 0
            )
        }
    }
}
