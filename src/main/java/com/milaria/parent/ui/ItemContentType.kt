package com.milaria.parent.ui

// Every item shares the same (null) content type.
private class ItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read only so that an out-of-range index still throws.
        items[index]
        return null
    }
}

/** One content type for all of `items`, for a lazy list's items(count, …, contentType). */
internal fun itemContentType(items: List<Any?>): (Int) -> Any? = ItemContentType(items)
