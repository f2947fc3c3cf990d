/*
 * On error, emits one empty time-status map so collectors still receive a value.
 */
package com.milaria.parent.ui

import com.milaria.parent.data.TimeStatus
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Map<String, TimeStatus>>.emitTimeStatusOnError(e: Throwable) {
    emit(emptyMap())
}
