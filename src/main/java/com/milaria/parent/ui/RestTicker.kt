package com.milaria.parent.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

// 15초마다 now 갱신 → 예약 휴식창 자동 진입/복귀
internal class RestTicker {
    /**
     * Emits once right away, then every 15 seconds until the collector is cancelled.
     */
    suspend operator fun invoke(collector: FlowCollector<Unit>) { while (true) { collector.emit(Unit); delay(15_000) } }
}
