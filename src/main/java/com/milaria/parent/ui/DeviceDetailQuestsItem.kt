/*
 * Builds the quest section of the device detail list in the same way as the group item. It reads
 * the quest list and usage states, which recomposes the item when either changes. It wraps each
 * quest action in a lambda remembered on vm and hands the detail's inventory, child name, rules
 * and groups to QuestSection with them.
 */
package com.milaria.parent.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.milaria.parent.data.DeviceDetail
import com.milaria.parent.data.ParentQuest
import com.milaria.parent.data.QuestForm
import com.milaria.parent.data.QuestSubmission

import kotlinx.coroutines.flow.Flow

/** `quests { ... }` 섹션 item — DeviceDetailGroupsItem과 같은 패턴. */
class DeviceDetailQuestsItem(
    private val detail: DeviceDetail,
    private val vm: DeviceDetailViewModel,
    private val questListState: State<List<ParentQuest>>,
    private val usageState: State<Map<String, Int>>,
) {
    @Composable
    fun Content(item: LazyItemScope) {
        val list = questListState.value
        val usage = usageState.value
        val add: (QuestForm) -> Unit = remember(vm) { { vm.addQuest(it) } }
        val approve: (ParentQuest) -> Unit = remember(vm) { { vm.approveQuest(it) } }
        // Unlike approve, which passes the whole quest, reject passes only the quest's id and its
        // submissionId.
        val reject: (ParentQuest) -> Unit = remember(vm) { { vm.rejectQuest(it.id, it.submissionId) } }
        // Each call asks vm.submissions for the given quest id's submission stream.
        val subs: (String) -> Flow<List<QuestSubmission>> = remember(vm) { { vm.submissions(it) } }
        val del: (String) -> Unit = remember(vm) { { vm.deleteQuest(it) } }
        val reopen: (String) -> Unit = remember(vm) { { vm.reopenQuest(it) } }
        val edit: (String, QuestForm) -> Unit = remember(vm) { { id, f -> vm.editQuest(id, f) } }
        val photo: (ParentQuest) -> String? = remember(vm) { { vm.photoOf(it) } }
        // Arguments are positional, so their order must match QuestSection's parameters.
        QuestSection(list, detail.inventory, detail.childName, detail.rules, detail.groups, usage,
            add, approve, reject, subs, del, reopen, edit, photo)
    }
}
