package com.milaria.parent.data

/** 仪表盘活动流事件 */
data class ActivityEvent(
    val id: String,
    val type: String,
    val message: String,
    val at: Long,          // 事件发生时间
)
