/*
 * When the device-detail flow fails, emits null in place of detail and does not rethrow.
 */
package com.milaria.parent.ui

import com.milaria.parent.data.DeviceDetail
import kotlinx.coroutines.flow.FlowCollector

internal class ServerDetailErrorHandler {
    suspend operator fun invoke(collector: FlowCollector<DeviceDetail?>, exception: Throwable) {
        collector.emit(null)
    }
}
