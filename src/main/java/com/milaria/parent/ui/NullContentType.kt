package com.milaria.parent.ui

/** items(key=..., contentType=...)'s `contentType` 용 — null(미분류 타입) 고정. */
internal object NullContentType : (Any?) -> Any? {
    /**
     * Every item reports null, so all rows share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
