package com.milaria.parent.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** `stats { ... }` 섹션 item — DeviceDetailGroupsItem과 같은 패턴. */
class DeviceDetailStatsItem(
	private val vm: DeviceDetailViewModel,
	private val colorScheme: androidx.compose.material3.ColorScheme,
	private val statsPeriodState: androidx.compose.runtime.MutableState<String>,
) {
	@Composable
	fun Content(item: androidx.compose.foundation.lazy.LazyItemScope) {
		val vm = vm

		val sp = statsPeriodState.value
		// Keyed on the period, so switching tabs cancels the running load and starts one for the
		// new value.
		androidx.compose.runtime.LaunchedEffect(sp) { vm.loadStats(statsPeriodState.value) }
		// Any value other than "week" selects the monthly tab.
		LkSegment(listOf("주간", "월간"), if (sp == "week") 0 else 1, { i: Int -> statsPeriodState.value = if (i == 0) "week" else "month" },
			listOf(colorScheme.primary, colorScheme.primary), Modifier.fillMaxWidth(),
			height = 40.dp, radius = 11.dp, padding = 3.dp, spacing = 8.dp, fontSize = 13.5.sp)
	}
}
