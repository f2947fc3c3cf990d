/*
 * Exposes a flow of grant-doc lists as a flow of per-key minute totals.
 */
package com.milaria.parent.ui

import com.milaria.parent.data.DeviceRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// key별 minutes 합계
class GrantTotalsFlow(private val grantDocs: Flow<List<DeviceRepository.GrantDoc>>) : Flow<Map<String, Int>> {
    /**
     * Each collect runs a fresh upstream collection through GrantTotalsCollector, so nothing is
     * shared.
     */
    override suspend fun collect(collector: FlowCollector<Map<String, Int>>) { grantDocs.collect(GrantTotalsCollector(collector)) }
}
