/*
 * Builds the group section of the device detail list by reading the screen's shared states and
 * forwarding their current values to GroupSection. It also passes GroupSection callbacks that send
 * group saves, deletes, app assignments and time grants to the view model. Each callback is
 * remembered, so it is rebuilt only when the view model or detail it captures changes. Taking time
 * back on an agent older than MIN_TIME_TAKE does not reach the view model; it writes to the shared
 * needUpdateFor state instead.
 */
package com.milaria.parent.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.milaria.parent.data.AppVersions
import com.milaria.parent.data.DeviceDetail
import com.milaria.parent.data.TimeStatus

/**
 * Body of the `groups` section item of [DeviceDetailScreen]'s LazyColumn. Holds the detail, the view model and the
 * screen's states it reads as plain constructor properties.
 */
class DeviceDetailGroupsItem(
    private val detail: DeviceDetail,
    private val grantedByKey: HashMap<String, Int>,
    private val vm: DeviceDetailViewModel,
    private val usageState: State<Map<String, Int>>,
    private val bonusState: State<Map<String, Int>>,
    private val timeStatusState: State<Map<String, TimeStatus>>,
    private val pendingGrantState: State<Map<String, Int>>,
    private val grantWaitState: State<Map<String, DeviceDetailViewModel.GrantState>>,
    private val grantInfoState: State<Map<String, DeviceDetailViewModel.GrantInfo>>,
    private val needUpdateForState: MutableState<Pair<String, String>?>,
) {
    @Composable
    fun Content(item: LazyItemScope) {
        // Current values of the screen's states.
        val usage = usageState.value
        // Reading each .value during composition subscribes Content to that state, so any change
        // to usage, bonus, status or grant maps recomposes this item.
        val bonus = bonusState.value
        val timeStatus = timeStatusState.value
        val pendingGrant = pendingGrantState.value
        val grantWait = grantWaitState.value
        val grantInfo = grantInfoState.value
        // remember(vm) keeps the same lambda instance across recompositions while vm is unchanged,
        // so GroupSection gets stable callbacks.
        val save: (String?, String, String, Int, Int) -> Unit = remember(vm) { { gid, name, mode, daily, monthly -> vm.saveGroup(gid, name, mode, daily, monthly) } }
        // Keyed on detail too, so the rule keys reflect the current rules. For example, with rules
        // {a→g1, b→g2, c→g1}, deleting g1 sends [a, c].
        val del: (String) -> Unit = remember(vm, detail) {
            { gid -> vm.deleteGroup(gid, detail.rules.filterValues { it.group == gid }.keys.toList()) }
        }
        val assign: (String, String?) -> Unit = remember(vm) { { pkg, gid -> vm.setAppGroup(pkg, gid) } }
        // 시간 부여 — 회수(mins < 0)는 MIN_TIME_TAKE 미만 에이전트에서 업데이트 안내로 대신한다.
        val grantTime: (String, String, Int) -> Unit = remember(detail, vm) {
            { pkg, label, mins ->
                if (mins < 0 && detail.outdated(AppVersions.MIN_TIME_TAKE)) {
                    // For example, mins = -10 on an outdated agent stores this label and version
                    // pair. mins = +10 always goes to vm.grantTime, even on an outdated agent.
                    needUpdateForState.value = "사용시간 회수" to AppVersions.MIN_TIME_TAKE
                } else {
                    vm.grantTime(pkg, label, mins)
                }
            }
        }
        // Arguments are positional, so their order must match GroupSection's parameter list.
        GroupSection(detail.groups, detail.inventory, detail.rules, usage, bonus, timeStatus,
            grantedByKey, pendingGrant, grantWait, grantInfo, save, del, assign, grantTime)
    }
}
