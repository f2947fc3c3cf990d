package com.milaria.parent.ui

import com.milaria.parent.data.TimeStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect starts a fresh collection of source, wrapped in a MappedFlowCollector with the
 * model.
 */
class MappedFlow(
    private val source: Flow<Map<String, TimeStatus>>,
    private val model: DeviceDetailViewModel,
) : Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        source.collect(com.milaria.parent.ui.MappedFlowCollector(collector, model))
    }
}
