package com.milaria.parent.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.milaria.parent.data.ActivityEvent

internal class DeviceDetailEventItemContent(
    private val items: List<Any?>,
    private val eventsDelegate: State<List<ActivityEvent>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val event = items[index] as ActivityEvent
        val isFirst = index == 0
        // Last is measured against the state's current list, not items, so both must hold the same
        // events.
        val isLast = index == eventsDelegate.value.lastIndex
        ActivityRow(event, isFirst, isLast)
    }
}
