/*
 * Builds the usage-time summary card and the week/month toggle for the device detail list.
 * deviceDetailStatsItem returns a LazyItemScope lambda that renders one UsageStats: the current
 * period's total, its daily average and days used, a change badge, and a line for the previous
 * period. DeviceDetailStatsItem works on a MutableState shared with its caller. Its segment writes
 * "week" or "month" into that state, and an effect keyed on the value asks the view model to load
 * stats for the chosen period.
 */
package com.milaria.parent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milaria.parent.data.UsageStats

/**
 * 사용시간 요약 카드 item 콘텐츠.
 * isWeek=true → 이번 주/지난주, 그 외 이번 달/지난달.
 */
fun deviceDetailStatsItem(
    cs: ColorScheme,
    isWeek: Boolean,
    stats: UsageStats,
): @Composable LazyItemScope.() -> Unit = {
    Column(
        lkCard(Modifier.fillMaxWidth(), cs.outline, cs.surface, radius = 14.dp)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = if (isWeek) "이번 주 (${stats.currLabel})" else "이번 달 (${stats.currLabel})",
            color = cs.onSurfaceVariant,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = fmtMin(stats.currTotal),
            color = cs.onSurface,
            fontSize = 24.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = (-0.5).sp,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // weight with fill = false lets this text take at most the leftover width, so the
            // badge keeps its size.
            Text(
                text = "하루 평균 " + fmtMin(stats.currAvg()) + " (사용한 " + stats.currDays + "일 기준)",
                color = cs.onSurfaceVariant,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f, fill = false),
            )
            // deltaPercent compares this period with the previous one.
            DeltaBadge(stats.deltaPercent())
        }
        // Previous-period line, e.g. total, daily average and day count, in the section-header
        // colour.
        Text(
            text = (if (isWeek) "지난주" else "지난달") +
                " (${stats.prevLabel}) 총 " + fmtMin(stats.prevTotal) +
                " · 하루 평균 " + fmtMin(stats.prevAvg()) +
                " (" + stats.prevDays + "일)",
            color = MilaRiaExtended.sectionHeader,
            fontSize = 11.5.sp,
        )
    }
}

/** `stats { ... }` 섹션 item — DeviceDetailGroupsItem과 같은 패턴. */
class DeviceDetailStatsItem(
    private val vm: DeviceDetailViewModel,
    private val colorScheme: ColorScheme,
    private val statsPeriodState: MutableState<String>,
) {
    @Composable
    fun Content(item: LazyItemScope) {
        // Reading the state here makes Content recompose when it changes, and keys the effect
        // below.
        val period = statsPeriodState.value
        // Runs on first composition and again on each period change, cancelling the previous load.
        LaunchedEffect(period) { vm.loadStats(statsPeriodState.value) }
        // Index 0 means "week"; any other stored string shows the monthly segment selected.
        LkSegment(listOf("주간", "월간"), if (period == "week") 0 else 1, { i: Int -> statsPeriodState.value = if (i == 0) "week" else "month" },
            listOf(colorScheme.primary, colorScheme.primary), Modifier.fillMaxWidth(),
            height = 40.dp, radius = 11.dp, padding = 3.dp, spacing = 8.dp, fontSize = 13.5.sp)
    }
}
