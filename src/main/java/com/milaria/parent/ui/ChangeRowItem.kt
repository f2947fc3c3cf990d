/*
 * Emits one lazy-list row per change entry, keyed by entry id, drawn by ChangeRow with first and
 * last flags.
 */
package com.milaria.parent.ui

import androidx.compose.foundation.lazy.LazyListScope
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
        // The entry comes from the list read when the items were added, but the last flag is
        // measured against the list that changes holds now.
        ChangeRow(items[index], index == 0, index == changes.value.lastIndex)
    }
}

/** The rows of the change feed. */
internal fun LazyListScope.changeRowItems(changes: State<List<ChangeEntry>>) {
    val list = changes.value
    items(list.size, DeviceDetailChangeItemKey({ _, c -> "change_${(c as ChangeEntry).id}" }, list), DeviceDetailChangeItemType(list)) { index ->
        ChangeRowItem(list, changes).invoke(this, index)
    }
}
