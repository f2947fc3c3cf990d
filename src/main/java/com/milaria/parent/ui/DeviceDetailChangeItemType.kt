package com.milaria.parent.ui

internal class DeviceDetailChangeItemType(private val items: List<Any?>) : (Int) -> Any? {
    // Items have no content type; the item is only looked up.
    override fun invoke(i: Int): Any? {
        // The discarded lookup still throws for an index outside the list.
        items[i]
        return null
    }
}
