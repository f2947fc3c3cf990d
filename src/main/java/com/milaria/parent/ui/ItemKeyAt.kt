package com.milaria.parent.ui

/** items(key=..., contentType=...)'s `key` 용 — 항목별 키 람다를 인덱스 기반 (Int)->Any 로 감싼다. */
internal class ItemKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) :
    (Int) -> Any {
    /**
     * Keys must be distinct; Compose lazy lists reject duplicate keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
