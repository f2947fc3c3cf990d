package com.milaria.parent.ui

import com.milaria.parent.data.ParentQuest
import kotlinx.coroutines.flow.FlowCollector

/** Пустой список квестов вместо оборвавшегося потока. */
internal suspend fun FlowCollector<List<ParentQuest>>.emitEmptyQuests(e: Throwable) {
    // Collectors get an empty list; e is neither logged nor rethrown.
    emit(emptyList())
}
