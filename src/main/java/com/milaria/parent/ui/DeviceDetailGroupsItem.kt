package com.milaria.parent.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.milaria.parent.data.TimeStatus

/**
 * Body of the `groups` section item of [DeviceDetailScreen]'s LazyColumn. Holds the detail, the view model and the
 * screen's states it reads as plain constructor properties.
 */
class DeviceDetailGroupsItem(
	private val detail: com.milaria.parent.data.DeviceDetail,
	private val grantedByKey: HashMap<String, Int>,
	private val vm: DeviceDetailViewModel,
	private val usageState: androidx.compose.runtime.State<Map<String, Int>>,
	private val bonusState: androidx.compose.runtime.State<Map<String, Int>>,
	private val timeStatusState: androidx.compose.runtime.State<Map<String, TimeStatus>>,
	private val pendingGrantState: androidx.compose.runtime.State<Map<String, Int>>,
	private val grantWaitState: androidx.compose.runtime.State<Map<String, DeviceDetailViewModel.GrantState>>,
	private val grantInfoState: androidx.compose.runtime.State<Map<String, DeviceDetailViewModel.GrantInfo>>,
	private val needUpdateForState: androidx.compose.runtime.MutableState<Pair<String, String>?>,
) {
	@Composable
	fun Content(item: androidx.compose.foundation.lazy.LazyItemScope) {
		// Locals shadow the properties so the remember keys and lambdas below capture these
		// values.
		val detail = detail
		val grantedByKey = grantedByKey
		val vm = vm

		// Current values of the screen's states.
		val usage = usageState.value
		val bonus = bonusState.value
		val timeStatus = timeStatusState.value
		val pendingGrant = pendingGrantState.value
		val grantWait = grantWaitState.value
		val grantInfo = grantInfoState.value
		// Lambdas are remembered per vm so GroupSection gets the same instances across
		// recompositions. The delete one is also keyed on detail because it reads detail.rules,
		// sending the package keys whose rule sits in that group, or an empty list if none.
		val save: (String?, String, String, Int, Int) -> Unit = remember(vm) { { gid, n, s, sd, st -> vm.saveGroup(gid, n, s, sd, st) } }
		val del: (String) -> Unit = remember(vm, detail) {
			{ gid -> vm.deleteGroup(gid, detail.rules.filterValues { it.group == gid }.keys.toList()) }
		}
		val assign: (String, String?) -> Unit = remember(vm) { { pkg, gid -> vm.setAppGroup(pkg, gid) } }
		// 시간 부여 — 회수(mins < 0)는 0.15.23 미만 에이전트에서 업데이트 안내로 대신한다.
		val grantTime: (String, String, Int) -> Unit = remember(detail, vm) {
			{ pkg, label, mins ->
				if (mins < 0 && detail.outdated("0.15.23")) {
					needUpdateForState.value = "사용시간 회수" to "0.15.23"
				} else {
					// Grants of zero or more, and any grant on a current agent, go straight to the
					// view model.
					vm.grantTime(pkg, label, mins)
				}
			}
		}
		GroupSection(detail.groups, detail.inventory, detail.rules, usage, bonus, timeStatus,
			grantedByKey, pendingGrant, grantWait, grantInfo, save, del, assign, grantTime)
	}
}
