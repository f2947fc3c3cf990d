package com.milaria.parent.ui

/** items(key=..., contentType=...)'s `contentType` 용 — 항목별 분류 람다를
 *  인덱스 기반 (Int)->Any? 로 감싼다. */
internal class ItemContentTypeAt<T>(
  private val contentType: (T) -> Any?,
  private val items: List<T>,
) : (Int) -> Any? {
  /**
   * The index must fall within items, otherwise this throws.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
