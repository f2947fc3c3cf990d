package com.milaria.parent.data

/** 操作变更记录项：谁在何时做了什么 */
data class ChangeEntry(
    val id: String,        // 记录 id
    val at: Long,          // 发生时间
    val byUid: String,     // 发起人 uid
    val byName: String,    // 发起人展示名
    val action: String,    // 操作类型
    val message: String,   // 可读描述
)
