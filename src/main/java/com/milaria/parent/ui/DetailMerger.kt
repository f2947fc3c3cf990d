package com.milaria.parent.ui

import com.milaria.parent.data.DeviceDetail

// Applies local overrides on top of the device detail; a null override removes the entry.
class DetailMerger {
    suspend operator fun invoke(base: DeviceDetail?, local: DeviceDetailViewModel.Local): DeviceDetail? {
        if (base == null) return null
        return base.copy(
            rules = (base.rules + local.rules).filterValues { it != null }.mapValues { it.value!! },
            groups = (base.groups + local.groups).filterValues { it != null }.mapValues { it.value!! },
            favorites = base.favorites.filter { local.favorites[it] != false }.toSet() + local.favorites.filterValues { it }.keys
        )
    }
}
