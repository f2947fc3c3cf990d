package com.milaria.parent.ui

// 기기 목록 항목의 기본 내용 유형: 모두 같은 유형(null).
object DeviceListItemsDefaultType : (Any?) -> Nothing? {
    /**
     * Returning null puts every item in one shared reuse group.
     */
    override fun invoke(item: Any?): Nothing? = null
}
