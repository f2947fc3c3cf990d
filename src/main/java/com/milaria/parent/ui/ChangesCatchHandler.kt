/*
 * Emits a single empty change list to the collector, whatever the error.
 */
package com.milaria.parent.ui

import com.milaria.parent.data.ChangeEntry

import kotlinx.coroutines.flow.FlowCollector

class ChangesCatchHandler { suspend operator fun invoke(c: FlowCollector<List<ChangeEntry>>, e: Throwable) { c.emit(emptyList()) } }
