/*
 * Emits a single empty grant document list to the collector, whatever the error.
 */
package com.milaria.parent.ui

import com.milaria.parent.data.DeviceRepository

import kotlinx.coroutines.flow.FlowCollector

class GrantDocsCatchHandler { suspend operator fun invoke(c: FlowCollector<List<DeviceRepository.GrantDoc>>, e: Throwable) { c.emit(emptyList()) } }
