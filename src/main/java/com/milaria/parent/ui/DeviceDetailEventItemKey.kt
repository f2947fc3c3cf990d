/*
 * Passes an index and items[i] to key; an out-of-range index throws before key runs.
 */
package com.milaria.parent.ui

internal class DeviceDetailEventItemKey(private val key: (index: Int, item: Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(i, items[i])
    }
}
