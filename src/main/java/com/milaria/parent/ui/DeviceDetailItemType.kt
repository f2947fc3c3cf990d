package com.milaria.parent.ui

internal class DeviceDetailItemType(val items: List<Piece>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing throws for an index outside the list.
        items[index]
        // Items share no content type.
        return null
    }
}
