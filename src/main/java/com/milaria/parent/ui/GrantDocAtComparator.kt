/*
 * Orders grant documents by their at value in ascending order, using compareValues.
 */
package com.milaria.parent.ui

import com.milaria.parent.data.DeviceRepository

class GrantDocAtComparator : Comparator<DeviceRepository.GrantDoc> { override fun compare(a: DeviceRepository.GrantDoc, b: DeviceRepository.GrantDoc) = compareValues(a.at, b.at) }
