/*
 * Builds lazy-list item keys by index.
 */
package com.milaria.parent.ui

/**
 * Looks up the piece at that index and passes it to key.
 */
internal class DeviceDetailItemKey(val key: (Int, Piece) -> Any, val items: List<Piece>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
