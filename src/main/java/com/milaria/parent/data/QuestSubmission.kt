/*
 * Holds one quest submission for the parent's review tab, read from a stored document through the
 * companion factory. The raw epoch-millisecond time is kept as read and turned into Korean display
 * text only when it is asked for.
 */
package com.milaria.parent.data

import com.milaria.store.DocumentSnapshot
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** parent 퀘 검토 탭의 submission 한 건. */
data class QuestSubmission(
    val id: String,
    val at: Long,
    val type: String, // 기본 "photo"
    val photo: String?,
    val status: String, // 기본 "pending"
    val reviewedAt: Long = 0,
    // 퀘 풀이 결과
    val correct: Int = 0,
    val total: Int = 0,
    val earned: Int = 0,
) {
    /** M월 d일 (E) HH:mm. */
    val timeText: String
        get() =
            SimpleDateFormat(
                "M월 d일 (E) HH:mm",
                Locale.KOREA,
            ).format(Date(at))

    companion object {
        // Any missing field takes a default: times and quiz counts 0, type "photo", status
        // "pending", and photo stays null. The Long counts are narrowed to Int.
        fun from(d: DocumentSnapshot): QuestSubmission =
            QuestSubmission(
                id = d.id,
                at = d.getLong("at") ?: 0L,
                type = d.getString("type") ?: "photo",
                photo = d.getString("photo"),
                status = d.getString("status") ?: "pending",
                reviewedAt = d.getLong("reviewedAt") ?: 0L,
                correct = (d.getLong("correct") ?: 0L).toInt(),
                total = (d.getLong("total") ?: 0L).toInt(),
                earned = (d.getLong("earned") ?: 0L).toInt(),
            )
    }
}
