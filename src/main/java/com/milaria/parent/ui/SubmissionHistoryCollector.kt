package com.milaria.parent.ui

import androidx.compose.runtime.ProduceStateScope

import com.milaria.parent.data.QuestSubmission

import kotlinx.coroutines.flow.FlowCollector

private class SubmissionHistoryCollector<T>(
    private val produceStateScope: ProduceStateScope<List<QuestSubmission>>,
) : FlowCollector<List<QuestSubmission>> {
    /**
     * Each emitted list replaces the produced state whole rather than merging with earlier lists.
     */
    override suspend fun emit(value: List<QuestSubmission>) {
        produceStateScope.value = value
    }
}
