/*
 * Emits a single empty activity event list to the collector, whatever the error.
 */
package com.milaria.parent.ui

import com.milaria.parent.data.ActivityEvent

import kotlinx.coroutines.flow.FlowCollector

class EventsCatchHandler { suspend operator fun invoke(c: FlowCollector<List<ActivityEvent>>, e: Throwable) { c.emit(emptyList()) } }
