package com.milaria.parent.ui

import com.milaria.parent.data.ParentQuest
import kotlinx.coroutines.flow.FlowCollector

/** An empty quest list in place of a flow that failed. */
internal suspend fun FlowCollector<List<ParentQuest>>.emitEmptyQuests(e: Throwable) {
    // Collectors get an empty list; e is neither logged nor rethrown.
    emit(emptyList())
}
