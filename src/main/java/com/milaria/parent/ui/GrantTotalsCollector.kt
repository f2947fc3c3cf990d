/*
 * Adapts a grant-doc collector into one that emits per-key minute totals downstream.
 */
package com.milaria.parent.ui

import com.milaria.parent.data.DeviceRepository
import kotlinx.coroutines.flow.FlowCollector

class GrantTotalsCollector(private val collector: FlowCollector<Map<String, Int>>) : FlowCollector<List<DeviceRepository.GrantDoc>> {
    /**
     * Docs keyed a with 10 and -5 minutes emit a mapped to 5.
     */
    override suspend fun emit(value: List<DeviceRepository.GrantDoc>) { collector.emit(value.groupBy { it.key }.mapValues { it.value.sumOf { g -> g.minutes } }) }
}
