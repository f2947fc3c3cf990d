package com.milaria.parent.data

/**
 * The rule for one app (what the parent wants set for it).
 */
data class AppRuleInfo(
    val mode: String,
    val dailyMinutes: Int? = null,
    val monthlyMinutes: Int? = null,  // monthly limit (minutes)
    val group: String? = null,
    val overrideGroup: Boolean = false,
)
