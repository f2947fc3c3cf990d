/*
 * Builds the parent-facing quiz statistics card as an item for a lazy list. quizStatsItem first
 * orders the subject map with AttemptsDescendingComparator and collects it into an
 * insertion-ordered map through associate. It then passes a copy of the stats with that map to
 * QuizStatsCard. The card sorts the subjects again by accuracy. Because sortedByDescending is a
 * stable sort, subjects with equal accuracy keep the order the comparator gave them.
 */
package com.milaria.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milaria.parent.data.UsageStats
import kotlin.math.abs

/** Quiz statistics card: totals, comparison with the previous period and per-subject accuracy bars. */
@Composable
private fun LazyItemScope.QuizStatsCard(st: UsageStats, cs: ColorScheme, isWeek: Boolean) {
    // q holds this period's totals and pq holds the previous period's totals, which are used only
    // for the comparison line.
    val q = st.quiz; val pq = st.prevQuiz
    Column(Modifier.fillMaxWidth().lkCard(cs.outline, cs.surface, 14.dp).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // With zero attempts the card shows only an empty-period message, so the stat row, the
        // comparison line and the subject bars are all skipped.
        if (q.attempts == 0) {
            Text("이번 기간에 푼 문제풀이 숙제가 없어요", color = MilaRiaExtended.sectionHeader, fontSize = 13.sp)
        } else {
            // Each of the four cells has weight 1f, so they split the row width equally.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                StatCell("도전", "${q.attempts}회", cs.onSurface, Modifier.weight(1f))
                StatCell("통과율", "${q.passRate}%", MilaRiaExtended.success, Modifier.weight(1f))
                StatCell("정답률", "${q.accuracy}%", cs.primary, Modifier.weight(1f))
                StatCell("받은 시간", fmtMin(q.earned), cs.tertiary, Modifier.weight(1f))
            }
            Text(
                "통과 ${q.passed}회 · 실패 ${q.failed}회 · 만점 ${q.perfect}회 · 재도전 ${q.retries}회 · ${q.correctSum}/${q.totalSum}문제 정답",
                color = cs.onSurfaceVariant, fontSize = 12.5.sp, lineHeight = 19.sp
            )
            // The comparison is shown only when the previous period has attempts, so a period with
            // nothing in it is never used as a baseline.
            if (pq.attempts > 0) {
                // The label switches between last week and last month depending on isWeek. The
                // delta is shown only when the two accuracies differ. For example, 72 now against
                // 65 before appends ▲7%p, and 60 against 65 appends ▼5%p.
                Text(
                    "${if (isWeek) "지난주" else "지난달"} 도전 ${pq.attempts}회 · 통과율 ${pq.passRate}% · 정답률 ${pq.accuracy}%" +
                            (if (q.accuracy != pq.accuracy) "  (정답률 ${if (q.accuracy > pq.accuracy) "▲" else "▼"}${abs(q.accuracy - pq.accuracy)}%p)" else ""),
                    color = MilaRiaExtended.sectionHeader, fontSize = 11.5.sp
                )
            }
            // Known subject keys map to Korean labels, and any other key is shown as it is.
            q.bySubject.entries.sortedByDescending { it.value.accuracy }.forEach { (subj, v) ->
                val name = when (subj) {
                    "korean" -> "국어"
                    "math" -> "수학"
                    "english" -> "영어"
                    "general" -> "상식"
                    "science" -> "과학"
                    "world" -> "세계"
                    "hanja" -> "한자"
                    "proverb" -> "속담"
                    "random" -> "랜덤"
                    else -> subj
                }
                Row(Modifier.fillMaxWidth().padding(top = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The fixed 36dp label width lines up the start of every bar across the rows.
                    Text(name, Modifier.width(36.dp), color = cs.onSurface, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Box(Modifier.weight(1f).height(6.dp).clip(RoundedCornerShape(3.dp)).background(cs.surfaceVariant)) {
                        // The fill fraction is accuracy divided by 100, so an accuracy of 80 fills
                        // 0.8 of the track.
                        Box(Modifier.fillMaxWidth(v.accuracy / 100f).fillMaxHeight().background(cs.primary))
                    }
                    Text("${v.attempts}회 · 정답률 ${v.accuracy}% · 통과 ${v.passed}",
                        color = MilaRiaExtended.sectionHeader, fontSize = 11.5.sp)
                }
            }
        }
    }
}

/** The quiz card as a lazy-list item; subjects of equal accuracy stand by attempts, most first. */
internal fun quizStatsItem(st: UsageStats, cs: ColorScheme, isWeek: Boolean): @Composable LazyItemScope.() -> Unit = {
    val bySubject = st.quiz.bySubject.entries.sortedWith(AttemptsDescendingComparator()).associate { it.key to it.value }
    QuizStatsCard(st.copy(quiz = st.quiz.copy(bySubject = bySubject)), cs, isWeek)
}
