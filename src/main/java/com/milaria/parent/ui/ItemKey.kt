package com.milaria.parent.ui

private class ItemKey(private val key: (index: Int, item: Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    /**
     * The key lambda receives the item as well as its index, so keys can depend on content.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}

/** The key of each of `items` for a lazy list's items(count, key, …). */
internal fun itemKey(key: (index: Int, item: Any?) -> Any, items: List<Any?>): (Int) -> Any = ItemKey(key, items)
