/*
 * Emits a single empty map to the collector, whatever the error.
 */
package com.milaria.parent.ui

import kotlinx.coroutines.flow.FlowCollector

class EarnedByQuestCatchHandler { suspend operator fun invoke(c: FlowCollector<Map<String, Int>>, e: Throwable) { c.emit(emptyMap()) } }
