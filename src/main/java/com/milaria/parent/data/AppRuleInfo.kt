package com.milaria.parent.data

/**
 * 单个应用的供给规则（父端对某 app 的期望配置）
 */
data class AppRuleInfo(
    val mode: String,
    val dailyMinutes: Int? = null,
    val monthlyMinutes: Int? = null,  // 月度上限（分钟）
    val group: String? = null,
    val overrideGroup: Boolean = false,
)
