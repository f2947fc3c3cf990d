/*
 * Shows the submission history of one quest as a column of one-line text entries. produceState
 * starts a coroutine that collects the flow returned by subs(questId). SubmissionHistoryCollector
 * writes each emitted list into the produced state, which recomposes the list. Because questId is
 * a key, a new id cancels the old collection and starts a new one.
 */
package com.milaria.parent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milaria.parent.data.QuestSubmission

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class SubmissionHistoryCollector(
    private val produceStateScope: ProduceStateScope<List<QuestSubmission>>,
) : FlowCollector<List<QuestSubmission>> {
    override suspend fun emit(value: List<QuestSubmission>) {
        produceStateScope.value = value
    }
}

/** 숙제 한 개의 제출 기록: 시각, 방식, 상태와 결과. */
@Composable
internal fun SubmissionHistory(questId: String, subs: (String) -> Flow<List<QuestSubmission>>) {
    // The state starts as an empty list, so the empty-history message shows until the first
    // emission arrives.
    val list by produceState(emptyList<QuestSubmission>(), questId) { subs(questId).collect(SubmissionHistoryCollector(this)) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (list.isEmpty()) Text("아직 제출한 기록이 없어요", color = MilaRiaExtended.sectionHeader, fontSize = 12.5.sp)
        for (s in list) {
            // Any type other than "quiz" is labeled as a photo submission.
            val type = if (s.type == "quiz") "문제풀이" else "사진"
            // A status outside the three known values is shown as its raw string.
            val status = when (s.status) { "approved" -> "승인"; "rejected" -> "반려"; "pending" -> "확인 전"; else -> s.status }
            // For example, correct 3, total 5 and earned 10 give " · 3/5 · +10분". A total or
            // earned value of 0 or less drops that part.
            val result = if (s.total > 0) " · ${s.correct}/${s.total}" else ""
            val earned = if (s.earned > 0) " · +${s.earned}분" else ""
            Text("${s.timeText} · $type · $status$result$earned", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp)
        }
    }
}
