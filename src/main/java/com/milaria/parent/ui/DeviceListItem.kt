/*
 * Draws one row of a lazy device list: it looks up the device's summary by id and passes clicks
 * and deletes to the caller with that id.
 */
package com.milaria.parent.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.milaria.parent.data.ChildDevice

// 기기 목록의 한 행: 요약과 함께 기기 카드를 보여 준다.
@Composable
internal fun LazyItemScope.DeviceListItem(index: Int, items: List<ChildDevice>, onDeviceClick: (String) -> Unit, vm: DevicesViewModel, summaries: State<Map<String, Pair<Int, Int>?>>) {
    val device = items[index]
    // This is null when no summary is stored for this id or the stored value is null.
    val summary = summaries.value[device.id]
    DeviceCard(device = device, summary = summary, onClick = { onDeviceClick(device.id) }, onDelete = { vm.deleteDevice(device.id) })
}
