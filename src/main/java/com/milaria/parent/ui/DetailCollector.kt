/*
 * Shrinks the view model's local overrides to those that the incoming device detail does not yet
 * reflect.
 */
package com.milaria.parent.ui

import com.milaria.parent.data.DeviceDetail

import kotlinx.coroutines.flow.FlowCollector

// Drops local overrides that the incoming device detail already matches.
class DetailCollector(private val viewModel: DeviceDetailViewModel) : FlowCollector<DeviceDetail?> {
    override suspend fun emit(detail: DeviceDetail?) {
        if (detail == null) return
        val local = viewModel._local.value
        // Each entry is kept only while it differs from the detail, so a null removal override is
        // dropped once the key is absent.
        val localRules = local.rules.filterKeys { local.rules[it] != detail.rules[it] }
        val localGroups = local.groups.filterKeys { local.groups[it] != detail.groups[it] }
        val localFavs = local.favorites.filterKeys { local.favorites[it] != detail.favorites.contains(it) }
        viewModel._local.value = local.copy(localRules, localGroups, localFavs)
    }
}
