/*
 * When the rest flow fails, emits null in place of a rest and does not rethrow.
 */
package com.milaria.parent.ui

import com.milaria.parent.data.RestInfo
import kotlinx.coroutines.flow.FlowCollector

internal class RestErrorHandler {
    suspend operator fun invoke(collector: FlowCollector<RestInfo?>, exception: Throwable) {
        collector.emit(null)
    }
}
