/*
 * Emits a single null to the collector, whatever the error.
 */
package com.milaria.parent.ui

import kotlinx.coroutines.flow.FlowCollector

class ContinuousMinutesCatchHandler { suspend operator fun invoke(c: FlowCollector<Int?>, e: Throwable) { c.emit(null) } }
