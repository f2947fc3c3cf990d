/*
 * When the unblock-request flow fails, emits an empty list and does not rethrow.
 */
package com.milaria.parent.ui

import com.milaria.parent.data.UnblockRequest
import kotlinx.coroutines.flow.FlowCollector

internal class RequestsErrorHandler {
    suspend operator fun invoke(collector: FlowCollector<List<UnblockRequest>>, exception: Throwable) {
        collector.emit(emptyList())
    }
}
