/*
 * Emits one notice per recent take-back that removed fewer minutes than requested, or null when
 * there is none, and records notified ids in the view model's shownTake.
 */
package com.milaria.parent.ui

import com.milaria.parent.data.DeviceRepository
import kotlinx.coroutines.flow.FlowCollector

// 최근 1분 내 회수가 요청보다 적게 된 건을 한 번만 알림
class TakeNoticeCollector(private val collector: FlowCollector<String?>, private val viewModel: DeviceDetailViewModel) : FlowCollector<List<DeviceRepository.GrantDoc>> {
    override suspend fun emit(value: List<DeviceRepository.GrantDoc>) {
        // E.g. minutes -30 with taken 10, applied 20 s ago, qualifies.
        val n = value.filter {
            it.minutes < 0 && it.taken != null && it.id !in viewModel.shownTake &&
                System.currentTimeMillis() - it.appliedAt < 60_000L && (it.taken ?: 0) < -it.minutes
        }
        n.lastOrNull()?.also { d ->
            n.forEach { viewModel.shownTake.add(it.id) }
            val label = d.label.ifBlank { "앱" }
            val rem = d.taken ?: 0
            collector.emit(
                if (rem != 0) "‘$label’에 남은 추가 시간이 ${rem}분뿐이라 ${rem}분만 회수했어요."
                else "‘$label’에 남은 추가 시간이 없어 회수하지 못했어요. (회수는 받은 추가 시간에서만 빼요)"
            )
        } ?: collector.emit(null)
    }
}
