/*
 * On error, emits a single empty usage map to the collector.
 */
package com.milaria.parent.ui

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Map<String, Int>>.emitUsageOnError(e: Throwable) {
    emit(emptyMap())
}
