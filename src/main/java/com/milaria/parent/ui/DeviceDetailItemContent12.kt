package com.milaria.parent.ui

internal class DeviceDetailItemContent12(
    private val items: List<Any?>,
    private val eventsDelegate: androidx.compose.runtime.State<List<com.milaria.parent.data.ActivityEvent>>,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        val event = items[index] as com.milaria.parent.data.ActivityEvent
        val isFirst = index == 0
        // Last is measured against the state's current list, not items, so both must hold the same
        // events.
        val isLast = index == eventsDelegate.value.lastIndex
        com.milaria.parent.ui.ActivityRow(event, isFirst, isLast)
    }
}
