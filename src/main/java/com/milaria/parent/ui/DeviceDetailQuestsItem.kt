package com.milaria.parent.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** `quests { ... }` 섹션 item — DeviceDetailGroupsItem과 같은 패턴. */
class DeviceDetailQuestsItem(
	private val detail: com.milaria.parent.data.DeviceDetail,
	private val vm: DeviceDetailViewModel,
	private val questListState: androidx.compose.runtime.State<List<com.milaria.parent.data.ParentQuest>>,
	private val usageState: androidx.compose.runtime.State<Map<String, Int>>,
) {
	@Composable
	fun Content(item: androidx.compose.foundation.lazy.LazyItemScope) {
		val detail = detail
		val vm = vm

		val list = questListState.value
		val usage = usageState.value
		// Each callback is remembered per vm only. None reads detail, so a new detail leaves them
		// unchanged.
		val add: (com.milaria.parent.data.QuestForm) -> Unit = remember(vm) { { vm.addQuest(it) } }
		val approve: (com.milaria.parent.data.ParentQuest) -> Unit = remember(vm) { { vm.approveQuest(it) } }
		// Rejecting sends only the quest id and its submission id, while approving hands over the
		// whole quest.
		val reject: (com.milaria.parent.data.ParentQuest) -> Unit = remember(vm) { { vm.rejectQuest(it.id, it.submissionId) } }
		// Returns a Flow of submissions for the given id; vm.submissions is called again on every
		// call.
		val subs: (String) -> kotlinx.coroutines.flow.Flow<List<com.milaria.parent.data.QuestSubmission>> = remember(vm) { { vm.submissions(it) } }
		val del: (String) -> Unit = remember(vm) { { vm.deleteQuest(it) } }
		val reopen: (String) -> Unit = remember(vm) { { vm.reopenQuest(it) } }
		val edit: (String, com.milaria.parent.data.QuestForm) -> Unit = remember(vm) { { id, f -> vm.editQuest(id, f) } }
		val photo: (com.milaria.parent.data.ParentQuest) -> String? = remember(vm) { { vm.photoOf(it) } }
		QuestSection(list, detail.inventory, detail.childName, detail.rules, detail.groups, usage,
			add, approve, reject, subs, del, reopen, edit, photo)
	}
}
