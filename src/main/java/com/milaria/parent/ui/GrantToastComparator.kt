/*
 * Orders grant docs by appliedAt ascending, so the latest applied sorts last.
 */
package com.milaria.parent.ui

import com.milaria.parent.data.DeviceRepository.GrantDoc

internal class GrantToastComparator : Comparator<GrantDoc> {
    override fun compare(a: GrantDoc, b: GrantDoc) = a.appliedAt.compareTo(b.appliedAt)
}
