package com.milaria.parent.data

/**
 * parent 가 작성 중인 퀘스트 한 개.
 *
 * @property age 나이. 학년(grade)은 age - 6 로 유도.
 * @property rewardType 퀘 풀이 보상 방식 ("roulette" | "perfect_roulette" | 그 외).
 * @property rouletteMax 룰렛 보상 상한(분).
 */
data class QuestForm(
    val title: String,
    val note: String,
    val submitType: String,
    val rewardPkg: String,
    val rewardLabel: String,
    val rewardMinutes: Int,
    val passMinutes: Int,
    val perfectMinutes: Int,
    val age: Int,
    val subject: String,
    val passCount: Int,
    val repeat: String,
    val deadlineAt: Long,
    val deadlineHour: Int,
    val rewardType: String,
    val rouletteMax: Int,
    val questions: List<PickedQuestion>,
    val bonusStyle: String, // "cards" 이면 뽑기 카드, 아니면 룰렛
    val maxAttempts: Int,
    val maxMinutes: Int,
) {
    /** age 6→1학년 … 12→6학년(1~6 클램프). */
    val grade: Int get() = (age - 6).coerceIn(1, 6)

    /** 퀘스트 목록 한 줄 미리보기용 보상 요약. */
    val rewardSummary: String
        get() =
            "보상 ‘$rewardLabel’ " +
                when {
                    // Branches are checked in order, so the general "quiz" case must stay below
                    // the two rewardType-specific quiz cases or it would swallow them. Plain
                    // roulette shows only the rouletteMax cap.
                    submitType == "quiz" && rewardType == "roulette" ->
                        "룰렛 최대 ${rouletteMax}분"

                    // Example: passCount 8, passMinutes 10, bonusStyle "cards", rouletteMax 30
                    // gives "8개↑ 10분 · 만점 뽑기 카드 최고 30분". Any bonusStyle other than "cards" reads
                    // as 룰렛.
                    submitType == "quiz" && rewardType == "perfect_roulette" ->
                        "${passCount}개↑ ${passMinutes}분 · 만점 ${if (bonusStyle == "cards") "뽑기 카드" else "룰렛"} 최고 ${rouletteMax}분"

                    // Any other quiz rewardType shows pass/perfect minutes. Non-quiz submitTypes
                    // show only rewardMinutes.
                    submitType == "quiz" -> "통과 ${passMinutes}분/만점 ${perfectMinutes}분"
                    else -> "${rewardMinutes}분"
                }

    /** DB 쓰기용 맵. */
    fun toMap(): Map<String, Any?> =
        mapOf(
            "title" to title,
            "note" to note,
            "submitType" to submitType,
            "bonusStyle" to bonusStyle,
            "maxAttempts" to maxAttempts,
            "maxMinutes" to maxMinutes,
            "questions" to questions.map { it.toMap() },
            "rewardPkg" to rewardPkg,
            "rewardLabel" to rewardLabel,
            "rewardMinutes" to rewardMinutes,
            "passMinutes" to passMinutes,
            "perfectMinutes" to perfectMinutes,
            "rewardType" to rewardType,
            "rouletteMax" to rouletteMax,
            "age" to age,
            "grade" to grade,
            "subject" to subject,
            "passCount" to passCount,
            // 문항이 없으면 기본 10문항.
            "questionCount" to if (questions.isNotEmpty()) questions.size else 10,
            "repeat" to repeat,
            "deadlineAt" to deadlineAt,
            "deadlineHour" to deadlineHour,
        )
}
