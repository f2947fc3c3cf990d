package com.milaria.parent.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.milaria.parent.data.ChangeEntry

private class ChangeRowItem(
    private val items: List<ChangeEntry>,
    private val changes: State<List<ChangeEntry>>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Reading changes.value here subscribes to the State, so the last-row flag follows list
        // changes.
        ChangeRow(items[index], index == 0, index == changes.value.lastIndex)
    }
}
