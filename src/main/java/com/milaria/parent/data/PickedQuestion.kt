package com.milaria.parent.data

/** 부모가 퀘스트에 골라 넣은 문제 한 개. ParentQuest.from 이 toMap() 을 다시 읽는다. */
data class PickedQuestion(
    val text: String,
    val choices: List<String>,
    val answerIndex: Int,
    val level: String = "normal",
    val unit: String = "",
    val explanation: String = "",
) {
    fun toMap(): Map<String, Any> = mapOf(
        "text" to text,
        "choices" to choices,
        "answerIndex" to answerIndex,
        "level" to level,
        "unit" to unit,
        "explanation" to explanation,
    )
}
